/*
 * Selection state lives in mCheckType, which is 0 until a row is clicked and then 1, 2 or 3.
 * onClick first clears the selected flag on all three radio buttons, then marks the clicked row. A
 * click on apply, cancel or close also clears them, then applyDialog or cancelDialog reports to
 * the listener and dismisses. The listener must be set before apply or cancel is clicked.
 */
package com.renmeren.rosefilemanager.ui.dialog;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.BaseDialog;
import com.renmeren.rosefilemanager.common.Define;

/**
 * Single-choice dialog with up to three rows taken from lineList. Apply reports the chosen row as
 * a 0-based index; cancel and close report (POPUP_CANCEL, 0).
 */
public class RadioboxSelectDialog extends BaseDialog implements View.OnClickListener{
    private final String LOG_TAG = "RadioboxSelectDialog";
    private LinearLayout mLlFirst;
    private LinearLayout mLlSecond;
    private LinearLayout mLlThird;
    private TextView mTvHeader;

    private RadioButton mRbFirst;
    private RadioButton mRbSecond;
    private RadioButton mRbThird;

    private ImageView mIvLineFirst;
    private ImageView mIvClose;

    private TextView mTvCancelBtn;
    private TextView mTvApplyBtn;
    private TextView mTvRadioFirst;
    private TextView mTvRadioSecond;
    private TextView mTvRadioThird;

    private String mHeadMsg;
    private int mCheckType;
    private String[] mMenuList;

    /**
     * Values stored in mCheckType for each row; applyDialog subtracts 1 to turn them into an index
     * into lineList.
     */
    private final int EDIT_FIRST = 1;
    private final int EDIT_SECOND = 2;
    private final int EDIT_THIRD = 3;
    private Context mContext;

    private ListSelectDialogFinishListener mListSelectDialogFinishListener;

    /**
     * lineList needs at least one entry. Rows two and three are hidden when the list is shorter.
     */
    public RadioboxSelectDialog(Context context, String headmsg, String[] lineList) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        mHeadMsg = headmsg;
        mMenuList = lineList;
        init();
    }

    public void setContext(Context context){
        mContext = context;
    }

    private void init() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.dialog_radiobox_select);
        mTvHeader = findViewById(R.id.tv_title);
        mLlFirst =  findViewById(R.id.ll_radio_layout_1);
        mLlSecond =  findViewById(R.id.ll_radio_layout_2);
        mLlThird =  findViewById(R.id.ll_radio_layout_3);
        mIvLineFirst = findViewById(R.id.line_under_2);

        mIvClose = findViewById(R.id.iv_popup_close);
        mTvRadioFirst = findViewById(R.id.tv_radio_1);
        mTvRadioSecond = findViewById(R.id.tv_radio_2);
        mTvRadioThird = findViewById(R.id.tv_radio_3);
        mRbFirst = findViewById(R.id.edit_radio_button_1);
        mRbSecond = findViewById(R.id.edit_radio_button_2);
        mRbThird = findViewById(R.id.edit_radio_button_3);
        mTvApplyBtn = findViewById(R.id.tv_apply_btn);
        mTvCancelBtn = findViewById(R.id.tv_cancel_btn);
        // 0 means no row has been chosen yet.
        mCheckType = 0;

        mTvHeader.setText(mHeadMsg);
        mTvRadioFirst.setText(mMenuList[0]);

        mTvApplyBtn.setText(R.string.confirm);
        mTvCancelBtn.setText(R.string.cancel);
        mLlFirst.setOnClickListener(this);
        mLlSecond.setOnClickListener(this);
        mLlThird.setOnClickListener(this);
        mTvApplyBtn.setOnClickListener(this);
        mTvCancelBtn.setOnClickListener(this);
        mIvClose.setOnClickListener(this);

        // All radio buttons start unselected, so nothing is preselected and mCheckType stays 0
        // until a row is clicked.
        mRbFirst.setSelected(false);
        mRbSecond.setSelected(false);
        mRbThird.setSelected(false);

        // Example: a two-entry list fills rows one and two and hides row three; a one-entry list
        // hides rows two and three along with the divider between rows.
        if(mMenuList.length > 1)
            mTvRadioSecond.setText(mMenuList[1]);
        else{
            mLlSecond.setVisibility(View.GONE);
            mIvLineFirst.setVisibility(View.GONE);
        }

        if(mMenuList.length > 2)
            mTvRadioThird.setText(mMenuList[2]);
        else
            mLlThird.setVisibility(View.GONE);

        mTvRadioFirst.setSelected(true);
        mTvRadioSecond.setSelected(true);
        mTvRadioThird.setSelected(true);
    }

    public void cancelDialog() {
        mListSelectDialogFinishListener.FinishPopup(Define.POPUP_CANCEL, 0);
        dismiss();
    }

    void applyDialog() {
        // Example: clicking row two sets mCheckType to 2, so the listener receives index 1;
        // applying without clicking any row sends -1.
        mListSelectDialogFinishListener.FinishPopup(Define.POPUP_ACCEPT, mCheckType-1);
        dismiss();
    }

    public void setListSelectDialogFinishListener(ListSelectDialogFinishListener listSelectDialogFinishListener) {
        mListSelectDialogFinishListener = listSelectDialogFinishListener;
    }

    @Override
    public void onClick(View view) {
        // Selection is shown with setSelected rather than the checked state, so all three are
        // cleared first to keep only the clicked row marked.
        mRbFirst.setSelected(false);
        mRbSecond.setSelected(false);
        mRbThird.setSelected(false);

        switch (view.getId()) {

            case R.id.ll_radio_layout_1:
                mRbFirst.setSelected(true);
                mCheckType = EDIT_FIRST;
                break;
            case R.id.ll_radio_layout_2:
                mRbSecond.setSelected(true);
                mCheckType = EDIT_SECOND;
                break;
            case R.id.ll_radio_layout_3:
                mRbThird.setSelected(true);
                mCheckType = EDIT_THIRD;
                break;
            case R.id.tv_apply_btn:
                applyDialog();
                break;
            case R.id.iv_popup_close:
            case R.id.tv_cancel_btn:
                cancelDialog();
                break;

        }
    }

    /**
     * On accept selectedIndex ranges from -1, when no row was picked, to 2.
     */
    public interface ListSelectDialogFinishListener {
        void FinishPopup(int result, int selectedIndex);
    }
}
