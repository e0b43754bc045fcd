/*
 * Builds a themed modal dialog whose texts, buttons and layout depend on a DialogType: a delete
 * confirmation, a generic title-and-content confirmation, or a form for entering a new folder
 * name. Constructors only store the context, type and strings. onCreate inflates the layout, looks
 * up the views, centres the popup and then calls initDialogType, which dispatches to one setup
 * method. Confirm buttons dismiss the dialog and report to the caller through onClickListener or,
 * for folder entry, through OnResultListener with the typed name. The folder form also shows and
 * hides the soft keyboard, shifting the popup between centred and left-padded placement as input
 * starts and ends.
 */
package com.renmeren.rosefilemanager.ui.dialog;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.BaseDialog;
import com.renmeren.rosefilemanager.common.Utils;

import java.util.regex.Pattern;

public class CustomBaseDialog extends BaseDialog {
    /**
     * Chosen by the constructor or setDialogType and read only by initDialogType to pick the setup
     * method.
     */
    private DialogType mDialogType;
    private Context mContext;

    private LinearLayout mLlCheckBox;
    private ImageView mIvCheck;
    private TextView mTvCheckContent;

    private LinearLayout mLlButton;
    private TextView mTvButtonFirst, mTvButtonThird;
    private ImageView mIvClose;

    private LinearLayout mLlContent;
    private LinearLayout mLlPopup;

    private TextView mTvTitle, mTvContent;

    private String mTitle;
    private String mContent;

    private ScrollView mSvContent;
    /**
     * Assigned only by addFolder, so it stays null for the other types; the keyboard-hiding code
     * checks for that.
     */
    private EditText mEtDeviceName;

    private OnYesNoListener mYesNoListener;
    private onClickListener mClickListener;
    private OnNetworkListener mNetworkListener;
    private OnResultListener mOnResultListener;

    /**
     * Line counts accepted by setContentLine, each mapped to a content height that is a multiple
     * of 53.3 dp.
     */
    private final int CONTENT_LINE_1 = 1;
    private final int CONTENT_LINE_2 = 2;
    private final int CONTENT_LINE_3 = 3;
    private final int CONTENT_LINE_4 = 4;

    public enum DialogType {
        TYPE_FILE_MANAGER_ADD_FOLDER,
        TYPE_DELETE_FILE,
        TYPE_NONE,
    }

    public CustomBaseDialog(Context context, DialogType type) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        mDialogType = type;
    }

    public CustomBaseDialog(Context context, DialogType type, String content) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        mDialogType = type;
        mContent = content;
    }

    public CustomBaseDialog(Context context, DialogType type, String title, String content) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        mDialogType = type;
        mTitle = title;
        mContent = content;
    }

    public CustomBaseDialog(Context context, String title, String content) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        mDialogType = DialogType.TYPE_NONE;
        mTitle = title;
        mContent = content;
    }

    /**
     * Only usable after onCreate has run, because the setup methods write to views that onCreate
     * looks up.
     */
    public void setDialogType(DialogType mType) {
        mDialogType = mType;
        initDialogType();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base_custom);
        setCanceledOnTouchOutside(false);

        // A transparent background leaves only the popup drawn by the layout visible, not the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mSvContent = findViewById(R.id.sv_content);
        mLlPopup = this.findViewById(R.id.ll_popup);
        mLlContent = this.findViewById(R.id.ll_main);
        mLlCheckBox = this.findViewById(R.id.ll_check_box);
        mLlButton = this.findViewById(R.id.ll_dialog_button);

        mTvTitle = this.findViewById(R.id.tv_title);
        mTvContent = this.findViewById(R.id.tv_dialog_content);
        mTvCheckContent = this.findViewById(R.id.tv_check_content);
        mTvButtonFirst = this.findViewById(R.id.tv_button_first);
        mTvButtonThird = this.findViewById(R.id.tv_button_third);
        mIvClose = this.findViewById(R.id.iv_popup_close);
        mIvCheck = this.findViewById(R.id.iv_check);

        setDialogGravity(Gravity.CENTER);

        // These handlers are bound before initDialogType, so deleteFile and showPopup later
        // replace the third button's handler, while the folder form keeps this one and its
        // keyboard hiding.
        mTvButtonThird.setOnClickListener(onClickBtn);
        mIvClose.setOnClickListener(onClickBtn);
        mLlCheckBox.setOnClickListener(onClickBtn);


        initDialogType();
    }

    /**
     * Shared handler for the check row, the close icon and the third button, distinguished by view
     * id.
     */
    View.OnClickListener onClickBtn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_check_box:
                    // The icon's selected state is the only record of whether the box is checked.
                    mIvCheck.setSelected(!mIvCheck.isSelected());
                    break;
                case R.id.iv_popup_close:
                case R.id.tv_button_third:
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Service.INPUT_METHOD_SERVICE);

                    // The keyboard is hidden only when the folder field exists and is still
                    // attached to a window.
                    if (imm != null && mEtDeviceName != null && mEtDeviceName.getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(mEtDeviceName.getWindowToken(), 0);
                    }

                    dismiss();
                    break;
            }
        }
    };

    /**
     * No default branch, so a type without a case leaves the layout's own texts and handlers in
     * place.
     */
    private void initDialogType() {
        switch (mDialogType) {
            case TYPE_FILE_MANAGER_ADD_FOLDER:
                addFolder();
                break;
            case TYPE_DELETE_FILE:
                deleteFile();
                break;
            case TYPE_NONE:
                showPopup();
                break;

        }
    }

    /**
     * Fixed texts from resources; confirm requests dismissal before calling the click listener,
     * and cancel only dismisses.
     */
    private void deleteFile() {
        mTvTitle.setText(R.string.delete);
        mTvContent.setText(R.string.delete_content);
        mTvContent.setGravity(Gravity.CENTER);
        setContentLine(CONTENT_LINE_1);

        mTvButtonFirst.setText(R.string.confirm);
        mTvButtonThird.setText(R.string.cancel);

        mTvButtonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mClickListener != null) {
                    mClickListener.onClick();
                }
            }
        });

        mTvButtonThird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Fills the title and content from the constructor strings; with the type-and-content
     * constructor the title is null.
     */
    private void showPopup() {
        mTvTitle.setText(mTitle);
        mTvContent.setText(mContent);
        mTvContent.setGravity(Gravity.CENTER);
        setContentLine(CONTENT_LINE_1);

        mTvButtonFirst.setText(R.string.confirm);
        mTvButtonThird.setText(R.string.cancel);

        mTvButtonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mClickListener != null) {
                    mClickListener.onClick();
                }
            }
        });

        mTvButtonThird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Before onCreate the view is null and the call does nothing; afterwards it overrides whatever
     * the setup method wrote.
     */
    public void setMainTitle(String title) {
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    public void setMainText(String text) {
        if (mTvContent != null) {
            mTvContent.setText(text);
        }
    }

    public interface OnNetworkListener {
        public void onWifiOnClick();

        public void onEthernetOnOffClick();
    }

    public interface OnYesNoListener {
        public void onYesClick();

        public void onNoClick();
    }

    public interface onClickListener {
        public void onClick();
    }

    public interface OnResultListener {
        public void onResult(String name);
    }

    public void setOnNetworkListener(OnNetworkListener listener) {
        mNetworkListener = listener;
    }

    public void setOnClickListener(onClickListener listener) {
        mClickListener = listener;
    }

    public void setOnResultListener(OnResultListener listener) {
        mOnResultListener = listener;
    }

    public void setOnYesNoListener(OnYesNoListener listener) {
        mYesNoListener = listener;
    }

    /**
     * Hides the scrolling text area and the plain text label, reveals the edit block, and opens
     * the keyboard right away.
     */
    private void addFolder() {
        mEtDeviceName = this.findViewById(R.id.et_devicename);
        showKeyboard(mEtDeviceName);

        TextView tvEdit = this.findViewById(R.id.tv_edit);
        tvEdit.setVisibility(View.GONE);
        View viewBase = this.findViewById(R.id.ll_base_edit);
        viewBase.setVisibility(View.VISIBLE);

        mSvContent.setVisibility(View.GONE);


        setMainTitle(mContext.getString(R.string.file_manager_folder_add_title));

        mTvButtonThird.setText(R.string.cancel);
        mTvButtonFirst.setText(R.string.confirm);

        mTvButtonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = mEtDeviceName.getText().toString();

                // Reject blank names and characters that are not allowed in folder names
                if (!value.trim().equals("") && !Pattern.compile("[:\\\\/%*?:|'\"<>]").matcher(value).find()) {
                    // The result is delivered before the keyboard is hidden and the dialog
                    // dismissed.
                    if (mOnResultListener != null) {
                        mOnResultListener.onResult(value);
                    }

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Service.INPUT_METHOD_SERVICE);

                    if (imm != null && mEtDeviceName != null && mEtDeviceName.getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(mEtDeviceName.getWindowToken(), 0);
                    }

                    dismiss();
                } else {
                    Utils.showToast(mContext, R.string.music_menu_playlist_blank);
                }
            }
        });

        // Each touch forces the keyboard and moves the popup left so it stays beside the keyboard.
        mEtDeviceName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Service.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

                setDialogGravity(Gravity.LEFT);

                // Returning false lets the field still handle the touch itself, such as placing
                // the cursor.
                return false;
            }
        });

        // Any editor action, such as pressing done, recentres the popup and hides the keyboard.
        mEtDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                setDialogGravity(Gravity.CENTER);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Service.INPUT_METHOD_SERVICE);

                if (imm != null && mEtDeviceName.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(mEtDeviceName.getWindowToken(), 0);
                }

                // Returning false leaves the event to the default editor action handling.
                return false;
            }
        });
    }


    /**
     * Sets the content block's height from a line count; for example 2 gives 106.6 dp converted to
     * pixels. Any other value leaves the height as it was, though the params are still reapplied.
     */
    private void setContentLine(int line) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLlContent.getLayoutParams();

        switch (line) {

            case CONTENT_LINE_1:
                lp.height = Utils.Companion.dpToPixel(mContext, 53.3f);
                break;
            case CONTENT_LINE_2:
                lp.height = Utils.Companion.dpToPixel(mContext, 106.6f);
                break;
            case CONTENT_LINE_3:
                lp.height = Utils.Companion.dpToPixel(mContext, 159.9f);
                break;
            case CONTENT_LINE_4:
                lp.height = Utils.Companion.dpToPixel(mContext, 213.2f);
                break;
        }

        mLlContent.setLayoutParams(lp);
    }

    /**
     * Forces the keyboard open, focuses the field and moves the popup left; the keyboard is
     * requested before the field has focus.
     */
    private void showKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager) this.mContext.getSystemService(Service.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        et.requestFocus();
        setDialogGravity(Gravity.LEFT);
    }

    /**
     * CENTER centres the popup with no padding; LEFT centres it vertically, aligns it left and
     * pads it by the popup_left_padding dimension; any other value changes nothing.
     */
    public void setDialogGravity(int gravity) {
        FrameLayout.LayoutParams flLp = (FrameLayout.LayoutParams) mLlPopup.getLayoutParams();

        if (gravity == Gravity.CENTER) {
            mLlPopup.setGravity(gravity);
            mLlPopup.setPadding(0, 0, 0, 0);
        } else if (gravity == Gravity.LEFT) {
            mLlPopup.setGravity(Gravity.CENTER_VERTICAL | gravity);
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.popup_left_padding);
            mLlPopup.setPadding(padding, 0, 0, 0);
        }

        // Reassigning the popup's unchanged layout params requests a new layout pass so the
        // gravity and padding take effect.
        mLlPopup.setLayoutParams(flLp);
    }
}
