/*
 * Shows a contact ID card that the user can drag up and down the screen and recolour, then saves
 * the card's vertical position and colours to shared preferences. onCreate loads the stored top
 * offset and colours into static fields. onCreateView applies them to the card, its text and the
 * two colour swatch buttons. The fragment's own onTouch drags the card container vertically within
 * the screen height. The separate buttonTouch listener shows a hint while a button is pressed,
 * drops the hover if the finger leaves the card, and on release either opens a colour wheel dialog
 * or saves the preferences and finishes the activity.
 */
package com.valvania.peekpics;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.BitmapUtils;

/**
 * Serves as the touch listener for the draggable container; the three image buttons use
 * buttonTouch instead.
 */
public class ContactIdFragment extends Fragment implements View.OnTouchListener {
    View parent;
    CardView card;
    Context mContext;
    ValueAnimator alpha;
    TextView text;
    private SharedPreferences mPrefs;
    /**
     * height is the screen height in pixels and is the lower bound for dragging; stroke is added
     * to the dragged view's height in that bound check; vHeight is the dragged view's height,
     * captured on touch down.
     */
    private int height, stroke, vHeight;
    /**
     * Static, so every instance shares these values and they outlive a recreated fragment within
     * the same process; top is loaded from preferences, while left is only ever set by a drag.
     */
    private static float top, left;
    private static int textColor, bgColor;
    /**
     * dX and dY are written by both touch listeners: the drag handler stores the offset from the
     * finger to the view, and buttonTouch stores the button's position in its parent.
     */
    private float dX, dY, sX, sY, X, Y;
    /**
     * rect holds the card's bounds at the moment a button is pressed; isHovered stays true until
     * the finger leaves that rect or the gesture is cancelled.
     */
    private RectF rect;
    private boolean isHovered = false;


    public static ContactIdFragment newInstance() {
        return new ContactIdFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getActivity();
        mPrefs = peekPICsApp.getInstance().getPreferences();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Screen height
        height = displaymetrics.heightPixels;
        // This has to run before onCreateView, because that method applies bgColor and textColor
        // to the views.
        loadPrefs();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(
                R.layout.contact_id_fragment, container, false);

        parent = layout.findViewById(android.R.id.content);
        // Layout positions are only final after the first layout pass, so the stored position is
        // applied there, and the listener removes itself so that this happens only once.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 16 is the default top that loadPrefs uses when nothing is stored, so with no
                // saved position the layout's own placement is kept.
                if (left != 1 && top != 16) {
                    parent.setX(left);
                    parent.setY(top);
                }

            }
        });
        parent.setOnTouchListener(this);
        card = (CardView) layout.findViewById(R.id.id_card_view);
        card.setCardBackgroundColor(bgColor);
        text = (TextView) layout
                .findViewById(android.R.id.text1);
        text.setTextColor(textColor);

        ImageButton vBgColor = (ImageButton) layout.findViewById(R.id.id_bg_color);
        // card and text must already be assigned, because changeBackgroundColor writes the colour
        // back to them as well as tinting the swatch.
        changeBackgroundColor(vBgColor, bgColor);
        vBgColor.setOnTouchListener(buttonTouch);

        ImageButton vTextColor = (ImageButton) layout.findViewById(R.id.id_text_color);
        changeBackgroundColor(vTextColor, textColor);
        vTextColor.setOnTouchListener(buttonTouch);


        ImageButton ok = (ImageButton) layout.findViewById(R.id.id_ok);
        ((LayerDrawable) ok.getDrawable()).getDrawable(2).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ok.setOnTouchListener(buttonTouch);

        return layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.75f);
                sX = v.getX();
                sY = v.getY();
                // An UP without a MOVE keeps the view where it is.
                X = sX;
                Y = sY;
                vHeight = v.getHeight();
                // The offset from the finger to the view's top-left corner, so that rawY + dY
                // during a move keeps the grab point under the finger.
                dX = sX - event.getRawX();
                dY = sY - event.getRawY();
                View parent = ((View) v.getParent());
                parent.destroyDrawingCache();
                // The parent's drawing cache is destroyed first, then BitmapUtils.drawFrame
                // receives the view's size and its current position, computed back from the raw
                // touch point and the offset.
                BitmapUtils.drawFrame(mContext, parent, v.getWidth(), v.getHeight(), (int) (event.getRawX() + dX), (int) (event.getRawY() + dY), 2, Color.WHITE, 6, true);
                v.setAlpha(1f);
                break;

            case MotionEvent.ACTION_MOVE:
                float y = event.getRawY() + dY;
                // For example, with height 1920 and vHeight 400, only y values from 0 to 1520 are
                // accepted; a y of 1600 is ignored and Y keeps the last accepted value, so the
                // card stops at the edge.
                if ((y >= 0) && (y + vHeight + stroke) <=height) {
                    Y = y;
                }
                // With a duration of 0 the view jumps straight to Y, which makes it follow the
                // finger without lag.
                v.animate()
                        .setDuration(0)
                        .y(Y)
                        .start();
                break;

            case MotionEvent.ACTION_UP:
                // X never changes after touch down, so left always ends up as the view's starting
                // x; only the vertical position really moves.
                left = X;
                top = Y;
                ((View) v.getParent()).setBackgroundResource(R.drawable.bg_tile);
                break;

            default:
                break;
        }
        return true;
    }

    private View.OnTouchListener buttonTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    buttonHover((ImageButton) v, true);
                    CharSequence hint = null;
                    switch (v.getId()) {
                        case R.id.id_bg_color:
                            hint = getResources().getString(R.string.id_choose_bg_color);
                            break;
                        case R.id.id_text_color:
                            hint = getResources().getString(R.string.id_choose_text_color);
                            break;
                        case R.id.id_ok:
                            hint = getResources().getString(R.string.choose_ok);
                            break;

                        default:
                            break;
                    }

                    // Slides the label down by its own height while fading it out, then brings the
                    // hint in from above.
                    animateSelection(text, hint, "translationY", text.getHeight(), -text.getHeight());
                    isHovered = true;
                    // Adding the button's left and top to its local touch coordinates converts
                    // them to coordinates in the parent, which is what rect is compared against.
                    dX = v.getLeft();
                    dY = v.getTop();
                    rect = new RectF(0, 0, card.getWidth(), card.getHeight());
                    break;

                case MotionEvent.ACTION_UP:
                    // A release counts only if the finger stayed inside the card for the whole
                    // press; otherwise the move handler has already cleared the hover.
                    if (isHovered) {
                        switch (v.getId()) {
                            case R.id.id_bg_color:
                                // The dialog starts from the current colour, and a confirmed
                                // choice reaches bgColor through changeBackgroundColor.
                                pickColor((ImageButton) v, R.string.id_choose_bg_color, bgColor);
                                buttonHover((ImageButton) v, false);
                                clearHover();
                                break;
                            case R.id.id_text_color:
                                pickColor((ImageButton) v, R.string.id_choose_text_color, textColor);
                                buttonHover((ImageButton) v, false);
                                clearHover();
                                break;
                            case R.id.id_ok:
                                // Preferences are written before the activity finishes, so the
                                // stored position and colours are the ones that were on screen.
                                savePrefs();
                                getActivity().finish();
                                buttonHover((ImageButton) v, false);
                                clearHover();
                                break;
                            default:
                                buttonHover((ImageButton) v, false);
                                clearHover();
                                break;
                        }

                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    buttonHover((ImageButton) v, false);
                    clearHover();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (isHovered ) {
                        // For example, a button at left 200 and top 300 that is touched at local
                        // point (10, 20) is tested at (210, 320) against the card's rectangle,
                        // which starts at (0, 0).
                        if (!rect.contains(event.getX() + dX, event.getY() + dY)) {
                            buttonHover((ImageButton) v, false);
                            clearHover();
                            isHovered = false;
                        }

                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Returns the largest divisor of y that is no greater than x by counting x down one at a time.
     * For example, div(5, 12) tries 5 (remainder 2) and then returns 4. Since 1 divides
     * everything, the recursion stops at 1 at the latest, provided x starts at 1 or higher.
     */
    int div(int x, int y) {
        if (y % x != 0) {
            return div(x - 1, y);
        }
        return x;
    }

    /**
     * Greys out layer 0 of the button's LayerDrawable while it is pressed and removes the filter
     * on release; the button drawable must be a LayerDrawable.
     */
    private void buttonHover(ImageButton view, boolean isPressed) {
        Drawable drawable = ((LayerDrawable) view.getDrawable()).getDrawable(0);
        if (isPressed) {
            drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.grey), PorterDuff.Mode.SRC_ATOP);
        } else {
            drawable.setColorFilter(null);
        }
    }

    private void clearHover() {
        // Restores the default label, using the reverse directions of the hover animation: the
        // text slides up and out, and the new text comes in from below.
        animateSelection(text, getResources().getString(R.string.contact_id_text), "translationY", -text.getHeight(), text.getHeight());

    }

    /**
     * Runs in two phases. First the view moves to translationTo and fades to 0. Then it moves from
     * translationFrom back to 0 and fades in. For a 50 px label, hovering sends it down to 50 and
     * brings the hint in from -50.
     */
    private void animateSelection(TextView view, CharSequence value, String property, float translationTo, float translationFrom) {
        final TextView v = view;
        final CharSequence value1 = value;

        AnimatorSet animSet = new AnimatorSet();
        ValueAnimator[] animators = new ValueAnimator[4];

        animators[0] = ObjectAnimator.ofFloat(view, property, translationTo);
        animators[1] = ObjectAnimator.ofFloat(view, "alpha", 0);

        animators[2] = ObjectAnimator.ofFloat(view, property, translationFrom, 0);
        // The text is replaced on every frame of the second phase, so the new value only appears
        // after the first phase has faded the old one out.
        animators[2].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.setText(value1);
            }
        });
        animators[3] = ObjectAnimator.ofFloat(view, "alpha", 1);

        animSet.play(animators[0]).with(animators[1]);
        animSet.play(animators[2]).with(animators[3]).after(animators[0]);
        // AnimatorSet applies this duration to each child, so the two phases together take about
        // 200 ms.
        animSet.setDuration(100);
        animSet.start();
    }

    /**
     * Only top and the two colours are stored; left is kept only in the static field.
     */
    private void savePrefs() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat("id_topS", top);
        editor.putInt("id_bg_color", bgColor);
        editor.putInt("id_text_color", textColor);
        // commit writes synchronously, so the values are stored before the activity finishes.
        editor.commit();
    }

    private void loadPrefs() {
        // The defaults are top 16, a white card and black text; top 16 is the value that
        // onCreateView treats as meaning no stored position.
        top = mPrefs.getFloat("id_topS", 16);
        bgColor = mPrefs.getInt("id_bg_color", Color.WHITE);
        textColor = mPrefs.getInt("id_text_color", Color.BLACK);
    }

    /**
     * The colour goes to the card when the view is the background button and to the text for any
     * other button. In both cases layer 2 of the button's icon is tinted with it, so the button
     * shows the current colour.
     */
    private void changeBackgroundColor(ImageButton view, @ColorInt int color) {
        if (view.getId()==R.id.id_bg_color){
            bgColor=color;
            card.setCardBackgroundColor(bgColor);
        }
        else {
            textColor=color;
            text.setTextColor(textColor);
        }
        ((LayerDrawable) view.getDrawable()).getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Opens a circular colour wheel at density 12, starting from initColor. Colours picked on the
     * wheel have no effect until the positive button is pressed; the negative button only
     * dismisses the dialog.
     */
    private void pickColor(final ImageButton view, @StringRes int title, @ColorInt int initColor) {

        ColorPickerDialogBuilder builder = ColorPickerDialogBuilder
                .with(mContext);

        builder.setTitle(title)
                .initialColor(initColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                })
                .setPositiveButton(getResources().getString(R.string.choose_ok), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        // view is final so that this callback knows which button, and so which
                        // colour, to update.
                        changeBackgroundColor(view, selectedColor);
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(getResources().getString(R.string.choose_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.build();
        // AlertDialog creates its buttons only when it is shown, so the themed backgrounds are set
        // in onShow rather than right after build.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface alert) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackground(AppTheme.getThemeAttrDrawable(mContext, R.attr.listviewDrawable));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackground(AppTheme.getThemeAttrDrawable(mContext, R.attr.listviewDrawable));
            }
        });
        dialog.show();

    }

}
