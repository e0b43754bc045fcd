/*
 * Two-field text entry dialog with an optional toggle row, which returns its result through
 * EditInputDialogFinishListener. The constructor stores the hints, initial texts and mode flags,
 * then calls init to bind the views, apply the mode and wire the listeners. Clicking the toggle
 * row in onClick updates mCheckboxValue and mStatus. The apply button validates the fields in
 * onClick, then applyDialog compares them with the initial texts to pick a status code.
 * setDialogGravity moves the window between a left-aligned position used while typing and the
 * center once the keyboard is dismissed.
 */
package com.renmeren.rosefilemanager.ui.dialog;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.BaseDialog;
import com.renmeren.rosefilemanager.common.ClickTimeCheckManager;
import com.renmeren.rosefilemanager.common.Define;
import com.renmeren.rosefilemanager.common.Utils;

public class EditInputDialog extends BaseDialog implements View.OnClickListener {
    private static final String LOG_TAG = "EditInputDialog";

    private LinearLayout mLlPopup;
    private LinearLayout mLlPublic;
    private RelativeLayout mRlName;
    private TextView mTvTitle;
    private TextView mTvPublic;
    private ImageView mIvPublic;
    private ImageView mIvClose;
    private ImageView mIvLine;
    private EditText mEtName;
    private EditText mEtPassword;
    private TextView mTvApplyBtn;
    private TextView mTvCancelBtn;

    private String mHeadMsg;
    private String[] mMenuList;
    private Context mContext;
    private String mline1;
    private String mline2;

    private final int EDIT_PASSWORD = 1;
    private final int EDIT_WIFI = 2;
    private final int INPUT_ID = 1;
    private final int INPUT_PW = 2;

    private String mNetworkFolderTitle;
    private String mRadioAddTitle;
    private String mRadioEditTitle;

    /**
     * mtype selects the mode: 0 makes applyDialog always report DB_SECTION_CREATE, EDIT_WIFI (2)
     * hides the name row and turns the toggle into a show-password switch, and other values use
     * the name-and-password layout with the public toggle.
     */
    private int mtype = -1;
    /**
     * A value of 1 masks the password field from the start; other values keep the input type from
     * the layout.
     */
    private int mPW = -1;

    /**
     * mStatus stays -1 until the toggle row is clicked, so applyDialog can tell an untouched
     * toggle from a real state; mfirstStatus records the initial toggle state and stays -1 when
     * the toggle is hidden.
     */
    private int mStatus = -1;                  //0 : unchecked, 1: checked
    private int mfirstStatus = -1;             //0 : unchecked, 1: checked
    private boolean mCheckBox = false;
    /**
     * Starts as the isPublic argument, follows every toggle click and is passed back as the
     * listener's checkbox argument.
     */
    private boolean mCheckboxValue = false;
    private boolean mKeyboardFocus = false;
    private boolean mResult = false;

    private EditInputDialogFinishListener mEditInputDialogFinishListener;
    /**
     * Decides which way the next toggle click goes; it starts false and takes isPublic only when
     * the toggle row is shown.
     */
    private boolean mIsPublic;
    private ClickTimeCheckManager mClickTimeCheck;

    /**
     * editList must hold at least two entries, used as the hints of the name and password fields;
     * line1 and line2 are the initial texts and the baseline applyDialog compares against, so they
     * must be non-null unless type is 0.
     */
    public EditInputDialog(Context context, String headmsg, String[] editList, String line1,
                           String line2, int type, int PW, boolean showCheckbox, boolean isPublic) {
        super(context, R.style.CustomInputDialog);
        // Window features must be requested before setContentView, which init calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = context;
        mHeadMsg = headmsg;
        mMenuList = editList;
        mline1 = line1;
        mline2 = line2;
        mtype = type;
        mPW = PW;
        mCheckBox = showCheckbox;
        mCheckboxValue = isPublic;
        init();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    private void init() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.dialog_edittext_input);
        setCanceledOnTouchOutside(false);

        mLlPopup = findViewById(R.id.ll_edit_popup);
        mLlPublic = findViewById(R.id.edit_layout_public);

        mRlName = findViewById(R.id.rl_name_edit);
        mTvTitle = findViewById(R.id.tv_title);
        mTvPublic = findViewById(R.id.edit_text_public);
        mIvPublic = findViewById(R.id.edit_image_public);
        mIvClose = findViewById(R.id.iv_popup_close);
        mIvLine = findViewById(R.id.iv_edit_line);
        mEtName = findViewById(R.id.edit_name_edittext);
        mEtPassword = findViewById(R.id.edit_password_edittext);
        mTvApplyBtn = findViewById(R.id.tv_apply_btn);
        mTvCancelBtn = findViewById(R.id.tv_cancel_btn);

        mClickTimeCheck = new ClickTimeCheckManager(500);

        mIvClose.setOnClickListener(this);
        mTvApplyBtn.setOnClickListener(this);
        mTvCancelBtn.setOnClickListener(this);
        mLlPublic.setOnClickListener(this);
        // These titles are matched against mHeadMsg by substring, in the name field's editor
        // action and in setDialogGravity, to pick the dialogs that move on to the second field or
        // need the extra vertical margin.
        mNetworkFolderTitle = mContext.getString(R.string.progress_dialog_title2);
        mRadioAddTitle = mContext.getString(R.string.radio_channel_add);
        mRadioEditTitle = mContext.getString(R.string.radio_channel_edit);
        mTvTitle.setText(mHeadMsg);
        mEtName.setHint(mMenuList[0]);
        mEtPassword.setHint(mMenuList[1]);
        mEtName.setText(mline1);
        mEtPassword.setText(mline2);

        mIsPublic = false;
        if (mtype == EDIT_WIFI)
        {
            mRlName.setVisibility(View.GONE);   //edit_name_layout
            mTvPublic.setText(R.string.wifi_show_password);
        }
        else
        {
            mRlName.setVisibility(View.VISIBLE);
            mTvPublic.setText(R.string.info_public);
        }

        if (mPW == 1) {
            // A password input type shows the password masked.
            mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (mCheckBox)                  //show checkbox
        {
            if (mCheckboxValue)        //true
            {
                mIsPublic = true;
                mIvPublic.setSelected(true);
                mEtName.setEnabled(false);
                mEtPassword.setEnabled(mtype == EDIT_WIFI);
                mfirstStatus = 1;      //line 1,2 edit disabled (wifi: password stays editable)
            } else                   //false
            {
                mIsPublic = false;
                mIvPublic.setSelected(false);
                mEtName.setEnabled(true);
                mEtPassword.setEnabled(true);
                mfirstStatus = 0;      //line 1,2 edit enabled
            }
        } else                      //not show checkbox
        {
            // With the row hidden onClick never sees it, so mStatus and mfirstStatus both stay -1
            // and applyDialog decides from the texts alone.
            mLlPublic.setVisibility(View.GONE);
            mIvLine.setVisibility(View.GONE);

            mEtName.setEnabled(true);
            mEtPassword.setEnabled(true);
        }

        // Wifi mode starts in the password field because the name row is hidden.
        if (mtype == EDIT_WIFI)      //wifi
        {
            mEtPassword.requestFocus();
        } else {
            mEtName.requestFocus();
        }

        setDialogGravity(Gravity.LEFT);

        // Brings the keyboard up as soon as the dialog is built; the window was left-aligned just
        // before so it is placed for typing.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);              //show the keyboard of the current ime
        }

        // Each touch re-aligns the window left and forces the keyboard for the name field;
        // returning false lets the EditText still handle the touch itself, such as placing the
        // cursor.
        mEtName.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                setDialogGravity(Gravity.LEFT);
                mEtName.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(mEtName, InputMethodManager.SHOW_FORCED);

                return false;
            }
        });

        // For network folder and radio channel dialogs the keyboard action keeps the keyboard and
        // moves focus to the second field; for other titles it centers the window and hides the
        // keyboard. Returning true marks the action as handled.
        mEtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mHeadMsg != null &&
                        (mHeadMsg.contains(mNetworkFolderTitle) ||
                        mHeadMsg.contains(mRadioAddTitle) ||
                        mHeadMsg.contains(mRadioEditTitle))) {
                    setDialogGravity(Gravity.LEFT);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);              //show the keyboard of the current ime
                    }
                    mEtPassword.requestFocus();
                } else {
                    setDialogGravity(Gravity.CENTER);
                    if (imm != null) {
                        // The window token is null while the field is not attached to a window, so
                        // the hide call is skipped then.
                        if(mEtName.getWindowToken() != null) {
                            imm.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
                        }
                    }
                }
                return true;
            }
        });

        // Same handling as the name field's touch but without requesting focus; returning false
        // leaves focus and cursor to the EditText's own touch handling.
        mEtPassword.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                setDialogGravity(Gravity.LEFT);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(mEtPassword, InputMethodManager.SHOW_FORCED);
                getWindow().setGravity(Gravity.LEFT);
                return false;
            }
        });

        // Any keyboard action on the password field centers the window and hides the keyboard;
        // returning false lets the default action handling run as well.
        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                setDialogGravity(Gravity.CENTER);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    if(mEtPassword.getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Reports POPUP_CANCEL with empty fields. The listener must be set before any button is
     * clicked.
     */
    void cancelDialog() {
        mEditInputDialogFinishListener.FinishPopup(Define.POPUP_CANCEL, 0, "", "", false);
        dismiss();
    }

    /**
     * Reports POPUP_ACCEPT. For mtype 0 the status is always DB_SECTION_CREATE. Otherwise it is
     * DB_SECTION_NOT_CHANGE when both texts still equal line1 and line2 and mStatus is -1 or
     * equals mfirstStatus; in every other case it is DB_SECTION_CHANGE.
     */
    void applyDialog() {

        if (mtype == 0) {
            mEditInputDialogFinishListener.FinishPopup(Define.POPUP_ACCEPT, Define.DB_SECTION_CREATE, mEtName.getText().toString(), mEtPassword.getText().toString(), mCheckboxValue);
        } else {
            // Example: wifi mode, toggle shown and initially off (mfirstStatus 0), clicked on then
            // off so mStatus ends at 0, password untouched; both texts equal line1 and line2 and 0
            // equals 0, so DB_SECTION_NOT_CHANGE is reported.
            if (mline1.equals(mEtName.getText().toString())
                    && mline2.equals(mEtPassword.getText().toString())) {
                if (mStatus == -1 || mfirstStatus == mStatus)
                    mEditInputDialogFinishListener.FinishPopup(Define.POPUP_ACCEPT, Define.DB_SECTION_NOT_CHANGE, mEtName.getText().toString(), mEtPassword.getText().toString(), mCheckboxValue);     //no change
                else
                    mEditInputDialogFinishListener.FinishPopup(Define.POPUP_ACCEPT, Define.DB_SECTION_CHANGE, mEtName.getText().toString(), mEtPassword.getText().toString(), mCheckboxValue);    //status changed
            } else {
                mEditInputDialogFinishListener.FinishPopup(Define.POPUP_ACCEPT, Define.DB_SECTION_CHANGE, mEtName.getText().toString(), mEtPassword.getText().toString(), mCheckboxValue);     //changed
            }
        }
        dismiss();
    }

    public void setEditInputDialogFinishListener(EditInputDialogFinishListener editInputDialogFinishListener) {
        mEditInputDialogFinishListener = editInputDialogFinishListener;
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.edit_layout_public: {
                // Turning off outside wifi mode re-enables both fields and brings the keyboard up
                // on the name field; text cleared by an earlier turn-on is not restored.
                if (mIsPublic) {
                    mIvPublic.setSelected(false);
                    mCheckboxValue = false;                    //mCheckBoxValue = false unchecked
                    mStatus = 0;                               //current = uncheck
                    mIsPublic = false;
                    // Wifi mode: unchecking masks the password again instead of touching the
                    // enabled state.
                    if (mtype == EDIT_WIFI) {
                        mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        // Moves the cursor to the end of the text after the input type change.
                        mEtPassword.setSelection(mEtPassword.length());
                    }else {
                        mEtName.setEnabled(true);
                        mEtPassword.setEnabled(true);
                        mEtName.requestFocus();
                        setDialogGravity(Gravity.LEFT);
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);              //show the keyboard of the current ime
                        }
                    }

                } else {
                    // Turning on in wifi mode shows the password as plain text without
                    // suggestions; otherwise both fields are cleared and disabled and the window
                    // is centered, so a later apply sends empty strings.
                    mIvPublic.setSelected(true);
                    mCheckboxValue = true;                    //mCheckBoxValue = true checked
                    mStatus = 1;                              //current = check
                    mIsPublic = true;

                    if (mtype == EDIT_WIFI) {
                        mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        mEtPassword.setSelection(mEtPassword.length());
                    }else {
                        setDialogGravity(Gravity.CENTER);
                        mEtName.setText("");
                        mEtPassword.setText("");
                        mEtName.setEnabled(false);
                        mEtPassword.setEnabled(false);
                    }
                }
                break;
            }
            case R.id.iv_popup_close:
            case R.id.tv_cancel_btn: // no button
                cancelDialog();
                break;
            case R.id.tv_apply_btn: {
                // yes button
                if (mtype == EDIT_WIFI) {
                    if ("".equals(mEtPassword.getText().toString())) {
                        Utils.showToast(mContext, R.string.file_password_empty);
                    } else {
                        applyDialog();
                    }
                } else {
                    // Empty name: radio channel dialogs, recognised by the first hint equalling
                    // the radio name label, reject it. With the toggle on, the fields are accepted
                    // empty. Otherwise a toast asks for a name and the dialog stays open.
                    if ("".equals(mEtName.getText().toString()) && (mtype != EDIT_WIFI)) {
                        if (mMenuList[0].equals(mContext.getResources().getString(R.string.iradio_edit_menu_name)))
                            Utils.showToast(mContext, R.string.radio_channel_input_error);
                        else if (mCheckboxValue) {
                            mEtName.setText("");
                            mEtPassword.setText("");
                            applyDialog();
                        } else
                            Utils.showToast(mContext, R.string.file_username_empty);
                    } else if ("".equals(mEtPassword.getText().toString())) {
                        if (mMenuList[1].equals(mContext.getResources().getString(R.string.iradio_edit_menu_url)))
                            Utils.showToast(mContext, R.string.radio_channel_input_error);
                        else if (mCheckboxValue) {
                            mEtName.setText("");
                            mEtPassword.setText("");
                            applyDialog();
                        } else
                            Utils.showToast(mContext, R.string.file_password_empty);
                    } else {
                        // With the toggle on both fields are cleared before applyDialog. Example:
                        // opened public with line1 "share" and line2 "pw"; apply sends empty
                        // strings, "" differs from "share", so DB_SECTION_CHANGE is reported even
                        // though the toggle was never clicked.
                        if (mCheckboxValue) {
                            mEtName.setText("");
                            mEtPassword.setText("");
                            applyDialog();
                        } else {
                            applyDialog();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Receives the button result, the status code chosen in applyDialog, both field texts and the
     * final toggle value.
     */
    public interface EditInputDialogFinishListener {
        void FinishPopup(int type, int status, String name, String password, boolean checkbox);
    }

    /**
     * Only CENTER and LEFT change the window, and other values do nothing. LEFT applies the app's
     * left margin, adding a 0.1 vertical margin for network folder dialogs while the default IME
     * matches either Define keyboard id. CENTER zeroes only the horizontal margin, so a vertical
     * margin set earlier stays.
     */
    public void setDialogGravity(int gravityType)
    {
        Window dlgWindow = getWindow();
        WindowManager.LayoutParams dlgParams = dlgWindow.getAttributes();

        if (gravityType == Gravity.CENTER) {
            dlgWindow.setGravity(Gravity.CENTER);
            dlgParams.horizontalMargin = 0.0f;
            dlgWindow.setAttributes(dlgParams);
        }
        else if (gravityType == Gravity.LEFT) {
            dlgWindow.setGravity(Gravity.LEFT);
            dlgParams.horizontalMargin = Utils.Companion.getDialogLeftMargin();
            if (mHeadMsg != null && mHeadMsg.contains(mNetworkFolderTitle))
            {
                // Reads the id of the current default input method from system settings.
                String strIme = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.DEFAULT_INPUT_METHOD);
                if(strIme.equals(Define.KEYBOARD_ID_JA)||strIme.equals(Define.KEYBOARD_ID_CH))
                {
                    dlgParams.verticalMargin = 0.1f;
                }
            }
            dlgWindow.setAttributes(dlgParams);
        }
    }
}
