/*
 * Loads an image from a URI, lets the user rotate it and crop it to the screen's aspect ratio, and
 * saves the result as a JPEG named after the contact. The URI and name arrive as arguments, are
 * read in onActivityCreated, and are written again in onSaveInstanceState so they survive
 * recreation. A progress dialog fragment is added during loading and cropping and is removed by
 * its tag in the callbacks. A successful save sends the output path to the host activity as its
 * result and finishes it.
 */
package com.valvania.peekpics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.ProgressDialogFragment;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

public class CropImageFragment extends Fragment {
	private static final String PROGRESS_DIALOG = "ProgressDialog";
	private CropImageView mCropImageView;
	private Uri mImageUri;
	private String mFileName;
	private static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
	private static final String EXTRA_CONTACT_NAME = "EXTRA_CONTACT_NAME";
    Context mContext;
	/**
	 * The URI and name travel in the arguments Bundle, so they survive the framework re-creating
	 * the fragment.
	 */
	public static CropImageFragment newInstance(Uri imageUri, String fileName) {
		CropImageFragment fragment = new CropImageFragment();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_IMAGE_URI, imageUri);
        args.putString(EXTRA_CONTACT_NAME, fileName);
		fragment.setArguments(args);
		return fragment;
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext=getActivity();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.crop_image_fragment, container,
				false);
        // Before Lollipop, a drop_shadow layout is inflated into the parent as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            inflater.inflate(R.layout.drop_shadow, (ViewGroup)parent, true);
        }
		mCropImageView = (CropImageView) parent.findViewById(R.id.crop_imageview);


        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // For example, a 1080x1920 screen gives min 1080, max 1920 and gcd 120, so the crop ratio
        // is 9:16 in portrait orientation, whichever way the device is held.
        int min = height <= width ? height : width;
        int max = height >= width ? height : width;
        int d = gcd(min, max);
        mCropImageView.setCustomRatio(min / d, max / d);
        mCropImageView.setCompressFormat(Bitmap.CompressFormat.JPEG);
        // The output is limited to the screen's short side by long side, saved as a JPEG at
        // quality 90.
        mCropImageView.setOutputMaxSize(min, max);
        mCropImageView.setCompressQuality(90);
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.activity_crop_image);
		// On the first start the values come from the arguments; after recreation they come from
		// the state saved in onSaveInstanceState, and the image is loaded again either way.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				mImageUri = getArguments().getParcelable(EXTRA_IMAGE_URI);
                mFileName = getArguments().getString(EXTRA_CONTACT_NAME);
                setImage(mImageUri, mFileName);
			}
		} else {
            mImageUri = savedInstanceState.getParcelable(EXTRA_IMAGE_URI);
            mFileName = savedInstanceState.getString(EXTRA_CONTACT_NAME);
			setImage(mImageUri, mFileName);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(EXTRA_IMAGE_URI, mImageUri);
        outState.putString(EXTRA_CONTACT_NAME, mFileName);
		super.onSaveInstanceState(outState);
	}

    /**
     * Euclid's algorithm: gcd(1080, 1920) goes through (1920, 1080), (1080, 840), (840, 240),
     * (240, 120) and (120, 0), and returns 120.
     */
    private int gcd(int a, int b)
    {
        if (b==0) return a;
        return gcd(b,a%b);
    }


	/**
	 * A null URI stores the fields but loads nothing and shows no progress. The progress dialog is
	 * shown before loading starts, and mLoadCallback dismisses it.
	 */
	public void setImage(Uri imageUri, String fileName) {
        mFileName=fileName;
		mImageUri = imageUri;
		if (imageUri != null) {
			try {
				showProgress();
				mCropImageView.startLoad(imageUri, mLoadCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private final LoadCallback mLoadCallback = new LoadCallback() {
		@Override
		public void onSuccess() {
			dismissProgress();
		}

		@Override
		public void onError() {
			dismissProgress();
		}
	};

	/**
	 * A successful crop is a no-op here because mSaveCallback handles the outcome; a failed crop
	 * returns RESULT_CANCELED with a null path.
	 */
	private final CropCallback mCropCallback = new CropCallback() {
		@Override
		public void onSuccess(Bitmap cropped) {
		}

		@Override
		public void onError() {
			postResult(null, Activity.RESULT_CANCELED);
		}
	};

	private final SaveCallback mSaveCallback = new SaveCallback() {
		@Override
		public void onSuccess(Uri outputUri) {
            Toast.makeText(mContext, R.string.crop_image_success, Toast.LENGTH_SHORT).show();
            // The first character of the URI path is dropped, so a path "/a/b.jpeg" is returned as
            // "a/b.jpeg".
            postResult(outputUri.getPath() .substring(1), Activity.RESULT_OK);

		}

		@Override
		public void onError() {
			dismissProgress();
            Toast.makeText(mContext, R.string.crop_image_error, Toast.LENGTH_SHORT).show();
		}
	};




	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.crop_image_menu, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

        case R.id.menu_rotate_left:
            mCropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            return true;
        case R.id.menu_rotate_right:
            mCropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            return true;
		// The progress dialog stays up through crop and save; it is removed in postResult, or in
		// the save callback's onError.
		case R.id.menu_crop_image:
			showProgress();
			mCropImageView.startCrop(
                    Function.createSaveUri(mContext, "Pictures", mFileName + ".jpeg", "image/jpeg"),mCropCallback,mSaveCallback);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void postResult(final String path,
			final int resultCode) {
		dismissProgress();
		// After a rotation the old fragment is detached and the new screen stays open for a new crop.
		if (getActivity() == null) return;
        // The host reads the path from the EXTRA_DATA extra.
        Intent cIntent = new Intent("CropImage");
        cIntent.putExtra("EXTRA_DATA", path);
        getActivity().setResult(resultCode, cIntent);
		getActivity().finish();
	}





	/**
	 * commitAllowingStateLoss lets this run even after the state has been saved, where a plain
	 * commit would throw.
	 */
	public void showProgress() {
		ProgressDialogFragment f = ProgressDialogFragment.getInstance();
		getFragmentManager().beginTransaction().add(f, PROGRESS_DIALOG)
				.commitAllowingStateLoss();
	}

	public void dismissProgress() {
		// The callbacks can arrive after the fragment is detached, so the manager is used only
		// while the fragment is still added.
		if (isAdded()) {
			FragmentManager manager = getFragmentManager();
			if (manager != null) {
				ProgressDialogFragment f = (ProgressDialogFragment) manager
						.findFragmentByTag(PROGRESS_DIALOG);
				if (f != null) {
					getFragmentManager().beginTransaction().remove(f)
							.commitAllowingStateLoss();
				}
			}
		}

	}
}
