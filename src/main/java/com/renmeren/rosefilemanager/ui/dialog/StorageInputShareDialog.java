/*
 * A dialog collects a name, a password and a location for a network share, and for the SMB type it
 * hands all three to an onFinishListener when Apply is pressed. The constructor runs init, which
 * finds the views, installs touch and key listeners on the three fields, and sets the title from
 * the Type. setKeyboardFocus switches between two input modes. One is an external-keyboard mode,
 * entered on Enter when a Bluetooth input device is connected: the dialog moves left, D-pad keys
 * are swallowed and the buttons lose focus until a custom key code ends it. The other is an
 * on-screen mode. The flags mKeyboardFocus and mResult carry the current mode between the
 * listeners.
 */
package com.renmeren.rosefilemanager.ui.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.BaseDialog;
import com.renmeren.rosefilemanager.common.ClickTimeCheckManager;
import com.renmeren.rosefilemanager.common.Define;
import com.renmeren.rosefilemanager.common.Utils;

/**
 * Every click on the close icon or on the two buttons goes through onClick, because the dialog
 * registers itself as their listener in init.
 */
public class StorageInputShareDialog extends BaseDialog implements View.OnClickListener {


    private static final String LOG_TAG = "StorageInputShareDialog";

    private final int EDIT_PASSWORD = 1; // Edit a password
    private final int EDIT_WIFI     = 2; // Edit a wifi

    /**
     * These values are passed as the type argument of setKeyboardFocus. INPUT_ID marks the
     * location and name fields. In keyboard mode it also makes the password field unfocusable, and
     * the field is made focusable again when that mode ends.
     */
    private final int INPUT_ID = 1;
    private final int INPUT_PW = 2;

    /**
     * Enter is handled in the field key listeners only when checkTime returns false. The 500 is
     * the value given to the manager here.
     */
    private ClickTimeCheckManager mClickTimeCheck;

    private Context mContext;
    private Toast mToast;

    private String  mHeadMsg = null;
    private String  mline1;
    private String  mline2;
    private String  mNetworkFolderTitle;
    private String  mRadioAddTitle;
    private String  mRadioEditTitle;
    private int     mtype = -1;
    private int     mPW = -1;
    private int     mStatus = -1;
    private int     mfirstStatus = -1;
    private boolean mIsPublic;
    private boolean mCheckBox = false;
    private boolean mCheckboxValue = false;
    /**
     * This is true only between setKeyboardFocus(true, ...) and the custom end key. While it is
     * set, the field key listeners consume D-pad presses.
     */
    private boolean mKeyboardFocus = false;
    /**
     * The custom end key sets this to true. The next Enter key-up on a field clears it and
     * returns, so the same keystroke does not at once re-enter keyboard mode.
     */
    private boolean mResult = false;

    /**
     * This chooses the title in initDialogType and whether Apply validates the fields or calls the
     * listener.
     */
    private Type mType;

    private TextView mTvTitle;
    private TextView mTvApplyBtn;
    private TextView mTvCancelBtn;

    private ImageView mIvClose;

    private EditText mEtLocation;
    private EditText mEtName;
    private EditText mEtPassword;

    private onFinishListener mListener;


    /**
     * The title feature must be requested before init calls setContentView, which is why init runs
     * last here. The views therefore exist as soon as the constructor returns.
     */
    public StorageInputShareDialog(Context context, Type type) {
        super(context, R.style.CustomInputDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
        mType = type;
        init();
    }


    /**
     * This only works after the constructor has run, because init assigns the EditText fields. A
     * null field from a missing view id would fail here.
     */
    public void setData(String name, String password, String location){
        mEtName.setText(name);
        mEtPassword.setText(password);
        mEtLocation.setText(location);
     }

    public void setContext(Context context){
        mContext = context;
    }


    /**
     * Steps run in a fixed order. The views are bound first, then setKeyboardFocus(false, 0)
     * installs the editor-action listeners, and only then are the field key listeners attached.
     * The nulling of key listeners inside setKeyboardFocus(false, ...) therefore does not remove
     * the ones added below.
     */
    private void init() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.dialog_storage_input_share);
        // The window is as wide as its content and as tall as its parent.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);

        mTvTitle = findViewById(R.id.tv_title);
        mIvClose = findViewById(R.id.iv_popup_close);
        mEtLocation = findViewById(R.id.et_location);
        mEtName = findViewById(R.id.edit_name_edittext);
        mEtPassword = findViewById(R.id.edit_password_edittext);
        mTvApplyBtn = findViewById(R.id.tv_apply_btn);
        mTvCancelBtn = findViewById(R.id.tv_cancel_btn);

        mClickTimeCheck = new ClickTimeCheckManager(500);

        mIvClose.setOnClickListener(this);
        mTvApplyBtn.setOnClickListener(this);
        mTvCancelBtn.setOnClickListener(this);

        setKeyboardFocus(false, 0);
        mEtLocation.requestFocus();
        mEtLocation.setInputType(InputType.TYPE_CLASS_TEXT);
        // Combining the password variation with TYPE_CLASS_TEXT masks the typed characters. The
        // location field gets plain text input.
        mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // A touch-up on any field calls setKeyboardFocus(false, ...). That sets on-screen mode and
        // removes all three field key listeners. Returning false lets the EditText still take
        // focus and place the cursor.
        mEtLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) return false;
                setKeyboardFocus(false, INPUT_ID);
                return false;
            }
        });
        mEtName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) return false;
                setKeyboardFocus(false, INPUT_ID);
                return false;
            }
        });
        mEtPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction()!= MotionEvent.ACTION_UP) return false;
                setKeyboardFocus(false, INPUT_PW);
                return false;
            }
        });

        // Profile 4 is the input device (HID host) profile
        mEtLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // D-pad keys are consumed (return true) only while keyboard mode is active or a
                // just-finished keyboard session is pending in mResult. Otherwise they move focus
                // as usual.
                if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    if(mResult || mKeyboardFocus){
                        return true;
                    }
                } else if(keyEvent.getAction()==KeyEvent.ACTION_UP){
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        if(!mClickTimeCheck.checkTime()) {
                            // This is the case left by the custom end key. The first Enter after
                            // it only clears the flag, so Enter does not reopen keyboard mode
                            // straight away.
                            if (mResult) {
                                mResult = false;
                                return false;
                            }
                            // Keyboard mode starts only if an adapter exists and that profile
                            // reports STATE_CONNECTED. Without a connected device, Enter just
                            // falls through to default handling.
                            if(BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(4) == BluetoothProfile.STATE_CONNECTED) {
                                if (!mKeyboardFocus) {
                                    setKeyboardFocus(true, INPUT_ID);
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });

        // The name field uses the same D-pad and Enter rules as the location field and also passes
        // INPUT_ID.
        mEtName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    if(mResult || mKeyboardFocus){
                        return true;
                    }
                } else if(keyEvent.getAction()==KeyEvent.ACTION_UP){
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        if(!mClickTimeCheck.checkTime()) {
                            if (mResult) {
                                mResult = false;
                                return false;
                            }
                            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(4) == BluetoothProfile.STATE_CONNECTED) {
                                if (!mKeyboardFocus) {
                                    setKeyboardFocus(true, INPUT_ID);
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });

        // The password field differs only in passing INPUT_PW, so entering keyboard mode from it
        // leaves the password field focusable.
        mEtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    if(mResult || mKeyboardFocus){
                        return true;
                    }
                } else if(keyEvent.getAction()==KeyEvent.ACTION_UP){
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        if(!mClickTimeCheck.checkTime()) {
                            if (mResult) {
                                mResult = false;
                                return false;
                            }
                            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(4) == BluetoothProfile.STATE_CONNECTED) {
                                if (!mKeyboardFocus) {
                                    setKeyboardFocus(true, INPUT_PW);
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });

        initDialogType();
    }


    /**
     * WEBDAV and FTP keep the title from the layout. Only SMB sets its own title string.
     */
    private void initDialogType() {
        switch (mType) {
        case WEBDAV:
            break;
        case FTP:
            break;
        case SMB:
            mTvTitle.setText(R.string.set_smb_network_share);
            break;
         }
    }

    public void setOnFinishListener(onFinishListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_popup_close:
                dismiss();
                break;
            case R.id.tv_apply_btn:
                // For WEBDAV and FTP the password is checked before the name. With both empty,
                // only the password toast shows, and the dialog stays open after either toast. SMB
                // skips both checks, so empty strings can reach the listener.
                if (!mType.equals(Type.SMB)) {
                    if ("".equals((mEtPassword.getText().toString()))) {
                        Utils.showToast(mContext, R.string.file_password_empty);
                        return;
                    }
                    if ("".equals(mEtName.getText().toString())) {
                        Utils.showToast(mContext, R.string.file_username_empty);
                        return;
                    }
                }
                // Only SMB reports its values; the other types close without a callback. The
                // listener must be set before Apply is pressed, because it is called without a
                // null check.
                if(mType.equals(Type.SMB)){
                    mListener.onSmbFinish(mEtName.getText().toString(), mEtPassword.getText().toString(),mEtLocation.getText().toString());
                }
                dismiss();
                break;
            case R.id.tv_cancel_btn:
                dismiss();
                break;
        }
    }


    public interface onFinishListener {
        void onSmbFinish(String name, String password, String location);
    }

    public enum Type {
        WEBDAV, FTP,SMB,
    }

    /**
     * Only Gravity.CENTER and Gravity.LEFT change the window. Any other value leaves the gravity
     * and margin as they are. LEFT uses the margin from Utils, and CENTER resets it to zero.
     */
    public void setDialogGravity(int type){
        final Window window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        if(type == Gravity.CENTER){
            window.setGravity(Gravity.CENTER);
            wl.horizontalMargin = 0f;
            window.setAttributes(wl);
        }else if(type == Gravity.LEFT){
            window.setGravity(Gravity.LEFT);
            wl.horizontalMargin = Utils.Companion.getDialogLeftMargin();
            window.setAttributes(wl);
        }
    }


    /**
     * focus=true enters keyboard mode and focus=false restores on-screen mode. Both branches move
     * the dialog left, toggle the soft input and broadcast ACTION_FOCUS_KEYBOARD with a boolean
     * "focus" extra matching the mode.
     */
    private void setKeyboardFocus(boolean focus, int type){
        if(focus) {
            mKeyboardFocus = true;
            setDialogGravity(Gravity.LEFT);

            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            if(imm != null) {
                // This toggles the keyboard, showing it if hidden and hiding it if shown.
                imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            Intent intent = new Intent();
            intent.setAction(Define.ACTION_FOCUS_KEYBOARD);
            intent.putExtra("focus", true);
            mContext.sendBroadcast(intent);

            // With the buttons and close icon unfocusable, D-pad navigation cannot leave the
            // fields while an external keyboard is typing.
            mTvApplyBtn.setFocusable(false);
            mTvCancelBtn.setFocusable(false);
            mIvClose.setFocusable(false);

            if(type == INPUT_ID){
                mEtPassword.setFocusable(false);
            }

            // Touch and editor-action listeners are removed so that a touch or IME action cannot
            // call setKeyboardFocus(false, ...) mid-session. The field key listeners stay, so
            // D-pad keys are still consumed.
            mEtLocation.setOnTouchListener(null);
            mEtLocation.setOnEditorActionListener(null);
            mEtName.setOnTouchListener(null);
            mEtName.setOnEditorActionListener(null);
            mEtPassword.setOnTouchListener(null);
            mEtPassword.setOnEditorActionListener(null);

            // Example: Enter on the name field with a keyboard connected gives
            // setKeyboardFocus(true, INPUT_ID), and the password field becomes unfocusable. A
            // key-up of 1234 then recenters the dialog, hides the IME, clears this listener, sets
            // mResult and restores focusability. The next Enter on a field only clears mResult.
            StorageInputShareDialog.this.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        // Custom key code that ends keyboard input mode
                        if (keyCode == 1234) {
                            setDialogGravity(Gravity.CENTER);

                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The name field's window token is used whichever field started the
                            // session. A field not yet attached to a window has a null token, so
                            // the check guards the call.
                            if (imm != null && mEtName.getWindowToken() != null) {
                                imm.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
                            }

                            StorageInputShareDialog.this.setOnKeyListener(null);
                            mResult = true;
                            mKeyboardFocus = false;

                            mTvApplyBtn.setFocusable(true);
                            mTvCancelBtn.setFocusable(true);
                            mIvClose.setFocusable(true);

                            // The lambda captures the type passed when keyboard mode began, so
                            // only the field made unfocusable at entry is made focusable again.
                            if(type == INPUT_ID){
                                mEtPassword.setFocusableInTouchMode(true);
                                mEtPassword.setFocusable(true);
                            }

                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                                keyCode == KeyEvent.KEYCODE_DPAD_UP){
                            return true;
                        }
                    }
                    return false;
                }
            });
        } else {
            // Unlike the focus branch, this one ends with the dialog still on the left. The
            // editor-action listeners below are what recenter it.
            mKeyboardFocus = false;
            setDialogGravity(Gravity.LEFT);

            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            if(imm != null) {
                imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            Intent intent = new Intent();
            intent.setAction(Define.ACTION_FOCUS_KEYBOARD);
            intent.putExtra("focus", false);
            mContext.sendBroadcast(intent);

            mTvApplyBtn.setFocusable(true);
            mTvCancelBtn.setFocusable(true);
            mIvClose.setFocusable(true);

            // Clearing the dialog's own key listener stops a pending keyboard-mode listener from
            // reacting to the custom end key.
            setOnKeyListener(null);
            mEtLocation.setOnKeyListener(null);
            mEtName.setOnKeyListener(null);
            mEtPassword.setOnKeyListener(null);

            mEtLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A head message containing any of the three titles keeps the IME open for
                    // further typing. Otherwise the action recenters the dialog and hides the IME.
                    // A null mHeadMsg always takes the hide path.
                    if(mHeadMsg != null && (mHeadMsg.contains(mNetworkFolderTitle) ||
                            mHeadMsg.contains(mRadioAddTitle) ||
                            mHeadMsg.contains(mRadioEditTitle))) {
                            if (imm != null) {
                                imm.showSoftInput(mEtLocation,
                                        InputMethodManager.SHOW_FORCED);
                            }
                    } else {
                        setDialogGravity(Gravity.CENTER);
                        if (imm != null && mEtLocation.getWindowToken() != null) {
                            imm.hideSoftInputFromWindow(mEtLocation.getWindowToken(), 0);
                        }
                    }
                    // Returning false leaves the editor action to the default EditText handling,
                    // such as moving focus to the next field.
                    return false;
                }
            });

            mEtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(mHeadMsg != null && (mHeadMsg.contains(mNetworkFolderTitle) ||
                            mHeadMsg.contains(mRadioAddTitle) ||
                            mHeadMsg.contains(mRadioEditTitle))) {
                            if (imm != null) {
                                imm.showSoftInput(mEtName,
                                        InputMethodManager.SHOW_FORCED);
                            }
                    } else {
                        setDialogGravity(Gravity.CENTER);
                        if (imm != null && mEtName.getWindowToken() != null) {
                            imm.hideSoftInputFromWindow(mEtName.getWindowToken(), 0);
                        }
                    }
                    return false;
                }
            });

            mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // The focus is cleared only when the connected-profile check passes and
                    // keyboard mode is flagged. In every other case the dialog is recentered and
                    // the IME is hidden, as for the other fields.
                    if(BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(4) == BluetoothProfile.STATE_CONNECTED
                            && mKeyboardFocus){
                        mEtPassword.clearFocus();
                    } else {
                        setDialogGravity(Gravity.CENTER);
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && mEtPassword.getWindowToken() != null) {
                            imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
                        }
                    }
                    return false;
                }
            });
        }
    }

}
