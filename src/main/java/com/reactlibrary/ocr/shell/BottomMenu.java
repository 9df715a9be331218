/*
 * Shows a full-width popup anchored to the bottom of the screen with OCR, select-picture and
 * cancel buttons, and reports the chosen button to the caller's listener. The constructor inflates
 * the layout, wires the three buttons and a touch listener, and configures the window; show() then
 * displays it. A button click sets the clicked flag before dismissing. The dismiss listener then
 * stays silent, so the caller gets that button instead of an extra cancel.
 */
package com.reactlibrary.ocr.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.welvilio.agent.android.engine.external.Instrumented;
import com.welvilio.agent.android.engine.external.MethodInfo;
import com.reactlibrary.ocr.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 底部弹出式菜单类
 */
@Instrumented
public class BottomMenu implements OnClickListener , OnTouchListener {

    /**
     * Root of the inflated layout; onTouch measures the pop_layout child's top against touches on
     * this root.
     */
    private View mMenuView;
    private Button btnOcr, btnSelectPicture, btnCancel;
    private PopupWindow popupWindow;
    /**
     * Kept so show() can find the activity's content view to anchor the popup.
     */
    private Activity mContext;
    private View.OnClickListener clickListener;
    /** Set once a button is clicked, so the dismissal it causes is not reported again. */
    private boolean clicked;

    @SuppressLint("InflateParams")
    public BottomMenu(Activity context, View.OnClickListener itemsClick) {
        LayoutInflater inflater = LayoutInflater.from(context);
        clickListener = itemsClick;
        mContext = context;
        // Inflated with no parent because the PopupWindow sets the width and height itself.
        mMenuView = inflater.inflate(R.layout.bottom_menu, null);
        btnOcr = (Button) mMenuView
                .findViewById(R.id.ocr);
        btnSelectPicture = (Button) mMenuView
                .findViewById(R.id.select_picture);
        btnCancel = (Button) mMenuView
                .findViewById(R.id.btn_cancel);
        //取消按钮
        btnCancel.setOnClickListener(this);
        //设置按钮监听
        btnOcr.setOnClickListener(this);
        btnSelectPicture.setOnClickListener(this);
        // Width fills the screen and height wraps the buttons; focusable true lets the popup take
        // the back key, whose dismissal then reports as cancel.
        popupWindow = new PopupWindow(mMenuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

        //设置SelectPicPopupWindow弹出窗体动画效果
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        //实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.transparent));
        //设置SelectPicPopupWindow弹出窗体的背景
        popupWindow.setBackgroundDrawable(dw);
        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(this);
        // Back key and touches outside the menu dismiss it with no click: they count as the cancel
        // button.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!clicked && clickListener != null) {
                    clickListener.onClick(btnCancel);
                }
            }
        });
    }
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // MethodInfo enter and end calls bracket the whole click handling, including the caller's
        // callback.
        MethodInfo.onClickEventEnter(v, BottomMenu.class);
        //首先取消显示
        clicked = true;
        popupWindow.dismiss();
        //执行其他需要执行的操作，取消按钮也交给调用方
        if (this.clickListener != null){
            clickListener.onClick(v);
        }
        MethodInfo.onClickEventEnd();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    /*****
     *   用于处理菜单以外部分的触屏操作
     *    如果在选择框外面则销毁弹出框
     */
    public boolean onTouch(View v, MotionEvent event) {

        // Touches arrive on mMenuView, so top and y share its coordinates. If the menu starts at
        // 300 and the finger lifts at y 120, the popup closes; at y 400 it stays open.
        int top        =  mMenuView.findViewById(R.id.pop_layout)
                .getTop();
        int y          =  (int) event.getY();
        // Only the lift is checked, so a drag that starts outside but ends inside the menu does
        // not dismiss.
        if (event.getAction() == MotionEvent.ACTION_UP){
            if (y < top){
                popupWindow.dismiss();
            }
        }
        // Returning true consumes every touch that reaches the root view.
        return true;
    }

    public void show() {
        // The first child of the content view serves only as an anchor for showAtLocation; gravity
        // and zero offsets place the popup at the bottom centre.
        View parent = ((ViewGroup) mContext.findViewById(android.R.id.content)).getChildAt(0);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

}
