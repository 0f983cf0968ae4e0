/*
 * Draws a two-row action button whose labels and colour come from a REPLY or BLOCK type read from
 * XML. The top row holds a label box and a selector box with a down arrow. The bottom row is a
 * single label box that starts at zero height and grows to BUTTON_HEIGHT or shrinks back over 300
 * ms when the selector is tapped. Every box sends its touches to one shared GestureDetector after
 * recording which box and row were hit. A tap on a label turns that box and the type into a
 * Constants.DropButtonAction for the click handler.
 */
package com.bralara.classmessenger.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;

public class DropButton extends ViewGroup {
    private String buttonSimpleText;
    private String buttonCompoundText;
    private String buttonColor;
    private DropButtonType buttonType;
    private Paint boxPaint;
    private TextPaint textPaint;
    private Paint arrowPaint;
    private DropButtonBoxContainer topBoxContainer;
    private DropButtonBoxContainer bottomBoxContainer;
    private GestureDetector gestureDetector;
    /**
     * Each box's onTouchEvent writes these just before the event reaches gestureDetector, so
     * onSingleTapUp can tell which box and which row were tapped.
     */
    private DropButtonBoxType clickedBoxType;
    private DropButtonBoxContainerType clickedContainerType;
    private DropButtonClickHandler delegate;

    /**
     * Set while the expand or collapse animation runs; selector taps are ignored until
     * onAnimationEnd clears it.
     */
    private boolean animating = false;
    private boolean topButtonShowing = true;
    private boolean bottomButtonShowing = true;
    private boolean disabled = false;
    /**
     * Instance initializers run after the ViewGroup constructor, so getContext() is already
     * available here. Despite the capitalised names these sizes are not constants: hideReply sets
     * VERTICAL_GAP to 0, and hideReplyAll and setDisabled set BUTTON_SELECTOR_WIDTH to 0.
     */
    private int VERTICAL_GAP = HelpUtils.convertDevicePixesToPixels(getContext(), 5);
    private int BUTTON_HEIGHT = HelpUtils.convertDevicePixesToPixels(getContext(), 40);
    private int BUTTON_SELECTOR_WIDTH = HelpUtils.convertDevicePixesToPixels(getContext(), 30);
    /**
     * The measure pass forces these heights on the two rows. The bottom row starts collapsed at 0.
     * The top row starts at BUTTON_HEIGHT, which must be declared above this line so it is
     * initialised first.
     */
    private int currentBottomButtonHeight = 0;
    private int currentTopButtonHeight = BUTTON_HEIGHT;

    private final static String REPLY_COMPOUND_TEXT = "Reply";
    private final static String REPLY_SIMPLE_TEXT = "Reply to All";
    private final static String REPLY_COLOR = "#39B54A";

    private final static String BLOCK_COMPOUND_TEXT = "Block Thread";
    private final static String BLOCK_SIMPLE_TEXT = "Block User";
    private final static String BLOCK_COLOR = "#E0AB37";

    private final static String DISABLED_COLOR = "#979C9F";

    private enum DropButtonType {
        REPLY(1), BLOCK(2);
        private final int id;
        DropButtonType(int id) {
            this.id = id;
        }
        public int getValue() { return id; }
        /**
         * Any value other than 1 or 2 falls back to REPLY; for example, 3 gives REPLY.
         */
        public static DropButtonType fromInteger(int x) {
            switch(x) {
                case 1:
                    return REPLY;
                case 2:
                    return BLOCK;
                default:
                    return REPLY;
            }
        }
    };

    private enum DropButtonBoxType {
        DISPLAY, SELECTOR
    }

    private enum DropButtonBoxContainerType {
        COMPOUND, SIMPLE
    }

    public DropButton(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DropButton, 0, 0
        );
        try{
            // Reads the first attribute of the DropButton styleable; when it is absent, the
            // default 1 selects REPLY. The TypedArray is recycled in finally even if reading
            // throws.
            this.buttonType = DropButtonType.fromInteger(a.getInteger(0, 1));
        }finally{
            a.recycle();
        }

        if(this.buttonType == DropButtonType.BLOCK){
            this.buttonColor = BLOCK_COLOR;
            this.buttonCompoundText = BLOCK_COMPOUND_TEXT;
            this.buttonSimpleText = BLOCK_SIMPLE_TEXT;
        }else if(this.buttonType == DropButtonType.REPLY){
            this.buttonColor = REPLY_COLOR;
            this.buttonCompoundText = REPLY_COMPOUND_TEXT;
            this.buttonSimpleText = REPLY_SIMPLE_TEXT;
        }

        init();
    }

    public void setClickHandler(DropButtonClickHandler clickHandler){
        this.delegate = clickHandler;
    }

    /**
     * Collapses the bottom row and sets the selector width to 0, so the top row shrinks to its
     * label alone. requestLayout on a child also propagates up to this view.
     */
    public void hideReplyAll(){
        bottomButtonShowing = false;
        currentBottomButtonHeight = 0;
        BUTTON_SELECTOR_WIDTH = 0;
        topBoxContainer.requestLayout();
        bottomBoxContainer.requestLayout();
    }

    /**
     * Hides the top row and shows the bottom row at full height. With the top height and the gap
     * both 0, onLayout places the bottom row at y = 0.
     */
    public void hideReply(){
        this.topButtonShowing = false;
        this.currentTopButtonHeight = 0;
        this.currentBottomButtonHeight = BUTTON_HEIGHT;
        this.VERTICAL_GAP = 0;
        this.topBoxContainer.requestLayout();
        this.bottomBoxContainer.requestLayout();
    }

    /**
     * boxPaint is shared by every box, so changing its colour greys out all of them. The bottom
     * row and the selector are removed as in hideReplyAll, and taps then report only DISABLED.
     */
    public void setDisabled(){
        this.disabled = true;
        this.boxPaint.setColor(Color.parseColor(DISABLED_COLOR));
        bottomButtonShowing = false;
        currentBottomButtonHeight = 0;
        BUTTON_SELECTOR_WIDTH = 0;
        topBoxContainer.requestLayout();
        bottomBoxContainer.requestLayout();
    }

    private void postRequestLayout(){
        this.post(new Runnable() {
            @Override
            public void run() {
                DropButton.this.requestLayout();
            }
        });
    }

    private void init() {

        boxPaint = new Paint(0);
        boxPaint.setColor(Color.parseColor(buttonColor));
        boxPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(HelpUtils.convertDevicePixesToPixels(getContext(), 15));

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setStrokeWidth(2);
        arrowPaint.setColor(Color.WHITE);
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setAntiAlias(true);

        // The top row is the compound one (label plus selector); the bottom row is the simple one
        // (label only).
        topBoxContainer = new DropButtonBoxContainer(getContext(), DropButtonBoxContainerType.COMPOUND);
        addView(topBoxContainer);

        bottomBoxContainer = new DropButtonBoxContainer(getContext(), DropButtonBoxContainerType.SIMPLE);
        addView(bottomBoxContainer);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A disabled button reports DISABLED whichever box was tapped, and it neither
                // animates nor reports that box's own action.
                if(disabled){
                    if(delegate != null) {
                        delegate.onDropButtonClick(Constants.DropButtonAction.DISABLED);
                    }
                    return false;
                }else if(clickedBoxType == DropButtonBoxType.SELECTOR && !animating){
                    animating = true;
                    ValueAnimator animator;
                    // The direction comes from the current bottom height: 0 expands from 0 to
                    // BUTTON_HEIGHT, and any other value collapses to 0. The animating guard means
                    // a new animation starts only after the previous one has ended.
                    if(currentBottomButtonHeight == 0){
                        animator = ValueAnimator.ofFloat(0, BUTTON_HEIGHT);
                    }else{
                        animator = ValueAnimator.ofFloat(BUTTON_HEIGHT, 0);
                    }
                    animator.setDuration(300);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Float value = (Float)animation.getAnimatedValue();
                            // Each frame floors the animated value into the bottom height and
                            // requests layout of the whole DropButton, so onMeasure grows or
                            // shrinks the view along with the row. For example, a value of 23.7
                            // sets the height to 23 px.
                            currentBottomButtonHeight = (int)Math.floor(value);
                            requestLayout();
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator.start();
                }else if(clickedBoxType == DropButtonBoxType.DISPLAY){

                    // The top row gives REPLY or BLOCK_THREAD and the bottom row gives REPLY_ALL
                    // or BLOCK_MEMBER, depending on the button type. The action stays null only if
                    // neither the row nor the type matched.
                    Constants.DropButtonAction buttonAction = null;
                    if(clickedContainerType == DropButtonBoxContainerType.COMPOUND){
                        if(buttonType == DropButtonType.REPLY){
                            buttonAction = Constants.DropButtonAction.REPLY;
                        }else if(buttonType == DropButtonType.BLOCK){
                            buttonAction = Constants.DropButtonAction.BLOCK_THREAD;
                        }
                    }else if(clickedContainerType == DropButtonBoxContainerType.SIMPLE){
                        if(buttonType == DropButtonType.REPLY){
                            buttonAction = Constants.DropButtonAction.REPLY_ALL;
                        }else if(buttonType == DropButtonType.BLOCK){
                            buttonAction = Constants.DropButtonAction.BLOCK_MEMBER;
                        }
                    }
                    if(delegate != null) {
                        delegate.onDropButtonClick(buttonAction);
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b){
        // The top row sits at the origin. The bottom row is placed below the top row's current
        // height plus the gap, so while the bottom row animates, its position stays fixed and only
        // its height changes.
        topBoxContainer.layout(0, 0, topBoxContainer.getMeasuredWidth(), topBoxContainer.getMeasuredHeight() + 1);
        int bottomBoxTopMargin = currentTopButtonHeight + VERTICAL_GAP;
        bottomBoxContainer.layout(0, bottomBoxTopMargin, bottomBoxContainer.getMeasuredWidth(), bottomBoxContainer.getMeasuredHeight() + bottomBoxTopMargin + 1);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both rows are first measured with unspecified width, so each reports the width its
        // content needs: the label text plus padding, plus the selector width for the top row.
        int boxContainerWidthMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int topBoxContainerHeightMeasure = View.MeasureSpec.makeMeasureSpec(currentTopButtonHeight, View.MeasureSpec.EXACTLY);
        int bottomBoxContainerHeightMeasure = View.MeasureSpec.makeMeasureSpec(currentBottomButtonHeight, View.MeasureSpec.EXACTLY);
        topBoxContainer.measure(boxContainerWidthMeasure, topBoxContainerHeightMeasure);
        bottomBoxContainer.measure(boxContainerWidthMeasure, bottomBoxContainerHeightMeasure);
        int totalWidth;
        // The view is as wide as its visible rows: the top row alone when the bottom is hidden,
        // the bottom row alone when the top is hidden, otherwise the wider of the two.
        if(!bottomButtonShowing){
            totalWidth = topBoxContainer.getMeasuredWidth();
        }else if(!topButtonShowing){
            totalWidth = bottomBoxContainer.getMeasuredWidth();
        }else{
            totalWidth = Math.max(topBoxContainer.getMeasuredWidth(), bottomBoxContainer.getMeasuredWidth());
        }

        // The narrower visible row is measured again at exactly the wider row's width, so both
        // rows end up the same width. For example, a bottom row of 200 px with a 60 px selector
        // gives the top label box 140 px and the selector 60 px.
        if(bottomBoxContainer.getMeasuredWidth() > topBoxContainer.getMeasuredWidth() && bottomButtonShowing){
            int topBoxContainerWidthMeasure = View.MeasureSpec.makeMeasureSpec(bottomBoxContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            topBoxContainer.measure(topBoxContainerWidthMeasure, topBoxContainerHeightMeasure);
        }else if(topBoxContainer.getMeasuredWidth() > bottomBoxContainer.getMeasuredWidth() && topButtonShowing){
            int bottomBoxContainerWidthMeasure = View.MeasureSpec.makeMeasureSpec(topBoxContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            bottomBoxContainer.measure(bottomBoxContainerWidthMeasure, bottomBoxContainerHeightMeasure);
        }

        // The height is the gap plus both forced row heights. For example, with VERTICAL_GAP at 10
        // px and BUTTON_HEIGHT at 80 px, the view is 90 px tall when collapsed and 170 px when
        // fully expanded.
        setMeasuredDimension(
                totalWidth,
                VERTICAL_GAP + topBoxContainer.getMeasuredHeight() + bottomBoxContainer.getMeasuredHeight()
        );
    }


    /**
     * Lays out one row: a DISPLAY label box on the left and, in the COMPOUND row only, a SELECTOR
     * box to its right. rightBox stays null in the SIMPLE row, so the code touches it only after
     * checking the row type.
     */
    private class DropButtonBoxContainer extends ViewGroup{

        private DropButtonBox leftBox;
        private DropButtonBox rightBox;
        private DropButtonBoxContainerType containerType;

        public DropButtonBoxContainer(Context context, DropButtonBoxContainerType containerType){
            super(context);
            this.containerType = containerType;

            leftBox = new DropButtonBox(getContext(), DropButtonBoxType.DISPLAY, containerType);
            addView(leftBox);

            if(containerType == DropButtonBoxContainerType.COMPOUND){
                rightBox = new DropButtonBox(getContext(), DropButtonBoxType.SELECTOR, containerType);
                addView(rightBox);
            }

        }

        protected void onLayout(boolean changed, int l, int t, int r, int b){
            if(containerType == DropButtonBoxContainerType.COMPOUND){
                leftBox.layout(0, 0, leftBox.getMeasuredWidth(), leftBox.getMeasuredHeight());
                // The selector starts one pixel inside the label box's right edge, so the two
                // overlap by a pixel. When the bottom row is hidden, the selector is not laid out
                // and is set GONE, so it neither draws nor receives taps.
                if(bottomButtonShowing) {
                    rightBox.layout(leftBox.getMeasuredWidth() - 1, 0, leftBox.getMeasuredWidth() + rightBox.getMeasuredWidth(), rightBox.getMeasuredHeight());
                }else{
                    rightBox.setVisibility(GONE);
                }
            }else if(containerType == DropButtonBoxContainerType.SIMPLE){
                leftBox.layout(0, 0, r, b);
            }
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int boxWidthMeasure;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            // With an exact width from the parent, the compound row gives the label box that width
            // minus the selector width. Otherwise the label box is left unconstrained and sizes
            // itself to its text.
            if(widthMode == MeasureSpec.EXACTLY){
                int setWidth = MeasureSpec.getSize(widthMeasureSpec);
                if(containerType == DropButtonBoxContainerType.COMPOUND){
                    setWidth -= BUTTON_SELECTOR_WIDTH;
                }
                boxWidthMeasure = MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY);
            }else{
                boxWidthMeasure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }

            // The row height comes straight from the spec, which the outer onMeasure sets EXACTLY
            // to the current row height, and is passed on unchanged to the boxes.
            int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
            leftBox.measure(boxWidthMeasure, heightMeasureSpec);
            int totalWidth = leftBox.getMeasuredWidth();

            // The selector's width counts only while the bottom row is showing; when it is hidden,
            // the row is as wide as its label.
            if(containerType == DropButtonBoxContainerType.COMPOUND && bottomButtonShowing){
                rightBox.measure(boxWidthMeasure, heightMeasureSpec);
                totalWidth += rightBox.getMeasuredWidth();
            }

            setMeasuredDimension(totalWidth, totalHeight);
        }
    }


    /**
     * One tappable rectangle: a DISPLAY box draws its label, and a SELECTOR box draws a downward
     * triangle. Its text and paints come from the enclosing DropButton's fields.
     */
    private class DropButtonBox extends View{

        private DropButtonBoxType boxType;
        private DropButtonBoxContainerType containerType;
        private String labelText;
        private final static int TEXT_PADDING_LEFT = 10;
        private Path path;
        private Point point1;
        private Point point2;
        private Point point3;

        public DropButtonBox(Context context, DropButtonBoxType boxType, DropButtonBoxContainerType containerType){
            super(context);
            this.boxType = boxType;
            this.containerType = containerType;

            if(containerType == DropButtonBoxContainerType.COMPOUND){
                this.labelText = buttonCompoundText;
            }else if(containerType == DropButtonBoxContainerType.SIMPLE){
                this.labelText = buttonSimpleText;
            }

            point1 = new Point();
            point2 = new Point();
            point3 = new Point();
            path = new Path();
        }

        /**
         * Records this box's type and row in the outer fields before handing the event to the
         * shared detector. The order matters because onSingleTapUp reads those fields during this
         * call.
         */
        public boolean onTouchEvent(MotionEvent event){
            clickedBoxType = boxType;
            clickedContainerType = containerType;
            return gestureDetector.onTouchEvent(event);
        }

        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            if(this.boxType == DropButtonBoxType.DISPLAY) {
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), boxPaint);
                // The baseline sits a third of a capital letter's height below the vertical
                // centre. For example, a height of 80 px and an 'R' 30 px tall give y = 40 + 10 =
                // 50.
                canvas.drawText(labelText, TEXT_PADDING_LEFT, getMeasuredHeight() / 2 + (getTextHeight() / 3), textPaint);
            }else if(this.boxType == DropButtonBoxType.SELECTOR){
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), boxPaint);
                // The arrow is a triangle a third of the box height tall, centred vertically, with
                // its top edge inset by the padding and its tip at the horizontal centre. For
                // example, a 60 × 80 px box gives the points (10, 27), (50, 27) and (30, 53).
                int arrowHeight = getMeasuredHeight() / 3;
                point1.set(TEXT_PADDING_LEFT, (getMeasuredHeight() / 2) - (arrowHeight / 2));
                point2.set(getMeasuredWidth() - TEXT_PADDING_LEFT, (getMeasuredHeight() / 2) - (arrowHeight / 2));
                point3.set(getMeasuredWidth() / 2, (getMeasuredHeight() / 2) + (arrowHeight / 2));

                path.reset();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(point1.x, point1.y);
                path.lineTo(point2.x, point2.y);
                path.lineTo(point3.x, point3.y);
                path.lineTo(point1.x, point1.y);
                path.close();
                canvas.drawPath(path, arrowPaint);
            }
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            int boxWidthMeasure;
            // A DISPLAY box is as wide as its text plus padding unless the parent gives an exact
            // width. A SELECTOR box takes BUTTON_SELECTOR_WIDTH, so it measures 0 wide once that
            // width has been set to 0.
            if(this.boxType == DropButtonBoxType.DISPLAY) {
                boxWidthMeasure = MeasureSpec.makeMeasureSpec(getTextWidth(), MeasureSpec.EXACTLY);
                if(widthMode == MeasureSpec.EXACTLY){
                    int setWidth = MeasureSpec.getSize(widthMeasureSpec);
                    boxWidthMeasure = MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY);
                }
                setMeasuredDimension(boxWidthMeasure, heightMeasureSpec);
            }else if(this.boxType == DropButtonBoxType.SELECTOR){
                boxWidthMeasure = MeasureSpec.makeMeasureSpec(BUTTON_SELECTOR_WIDTH, MeasureSpec.EXACTLY);
                setMeasuredDimension(boxWidthMeasure, heightMeasureSpec);
            }

        }

        /**
         * The ceiling of the measured label width plus 10 px of padding on each side; for example,
         * text measuring 63.2 px gives 64 + 20 = 84 px.
         */
        private int getTextWidth(){
            return (int) Math.ceil(textPaint.measureText(this.labelText, 0, this.labelText.length())) + 2*TEXT_PADDING_LEFT;
        }

        /**
         * Uses the bounds of a single capital 'R' as the text height, so the value does not depend
         * on the label itself.
         */
        private int getTextHeight(){
            Rect bounds = new Rect();
            textPaint.getTextBounds("R", 0, 1, bounds);
            return bounds.height();
        }
    }
}
