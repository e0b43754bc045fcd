/*
 * Keeps a stack of directory listings, one per depth, with a parallel stack of history entries,
 * and shows the top listing in an adapter bound to the RecyclerView. Adapter clicks either select
 * a file row or call the subclass's getFileDepth to open a folder, server or share. Subclasses
 * push each new level, and onBackDepth cuts both stacks back to a chosen depth.
 * StorageBaseAsyncTask wraps background reads with a loading dialog. The extension lists, isMedia
 * and alph_asc give subclasses media filtering and name ordering.
 */
package com.renmeren.rosefilemanager.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.rosefilemanager.common.AsyncTaskParallel;
import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.data.HistoryInfo;
import com.renmeren.rosefilemanager.ui.adapter.StorageCopyDepthItemAdapter;
import com.renmeren.rosefilemanager.ui.dialog.LodingDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * [동작 개요]
 * 1. adapter의 파일 리스트를 contain하기 위한 array 할당.
 * 2. file list에 대한 depth 처리를 위한 value 할당.
 * 3. file list를 이동하면서, background에서 처리하기 위한 async task 할당.
 * 4. adapter의 item 클릭에 따른 동작 콜백 할당을 위한 interface 선언.
 * 5. 위 사항들을 이용하여 상속 받은 클래스에서 구현한다.
 */

public abstract class StorageListDepthBaseContainer {
    //파일 리스트에 대한 필터 리스트
    public static final String[] EXT_MUSIC_LIST_MEDIA = {
            "aac", "amr", "ape", "cda", "ogg", "dff", "dsf", "ec3", "e-ec3", "flac", "mid", "mp1",
            "mp2", "mp3", "mpc", "mpga", "m4a", "wav", "wave", "wma", "aif", "aiff", "iso", "wv"
    };

    public static final String[] EXT_IMAGE_LIST_MEDIA = {
            "jpg", "jpeg", "png"
    };

    protected final String[] EXT_NO_MEDIA = new String[]{};

    /**
     * Used for both VIDEO and ALL by getExtListMedia. "ogg" appears here and also in the music
     * list.
     */
    protected final String[] EXT_VIDEO_LIST_MEDIA = {
            "asf", "avchd", "avi", "dat", "divx", "evo",
            "flv", "f4v", "h264", "k3g", "mkv", "mov",
            "mp4", "mpe", "mpg", "mts", "m2p", "m2t",
            "m2ts", "m2v", "m4v", "mxf", "ogg", "ogm",
            "ogv", "ots", "rm", "rmvb", "swf", "tp",
            "trp", "ts", "vob", "vp6", "wbem", "webm",
            "wmv", "3gp", "3g2"
    };

    /**
     * Milliseconds setListPosition waits before scrolling.
     */
    private final int POSITION_MOVE_DELAYED = 30;

    /**
     * One listing per opened depth; the last one is the current level, and index i matches index i
     * of mHistoryFileInfo.
     */
    protected ArrayList<ArrayList<FileInfo>> mFileInfo = new ArrayList<>();
    protected ArrayList<HistoryInfo> mHistoryFileInfo = new ArrayList<>();

    protected StorageCopyDepthItemAdapter mAdapter;
    protected RecyclerView mRv;
    private OnAdapterCheckListener mListener;
    protected LodingDialog mLoadingDialog     = null;
    protected onSearchFinishListener onSearchFinishListener;

    protected Context mContext;
    protected TYPE type;
    protected MEDIA_TYPE mediaType = MEDIA_TYPE.MUSIC;

    //pattern 관련 사항
    final Pattern pattern = Pattern.compile("^\\d+");   //이름 앞부분의 숫자 매칭

    public interface OnAdapterCheckListener {
        void onCheck();
    }

    protected ProgressBar mPbloading;

    public enum TYPE {
        INTERNAL,
        NETWORK,
        WEB_DAV,
        CLOUD,
    }

    public enum MEDIA_TYPE {
        MUSIC,
        VIDEO,
        IMAGE,
        ALL,
    }

    /**
     * Icon taps are passed on only for server rows; other rows ignore them.
     */
    StorageCopyDepthItemAdapter.onIconClickListener adapterIconListener = new StorageCopyDepthItemAdapter.onIconClickListener() {
        @Override
        public void onItemClick(FileInfo fileInfo, int position) {
            if(fileInfo.isServer)
                onAdapterIconClick(fileInfo, position);
        }
    };


    StorageCopyDepthItemAdapter.onClickListener adapterClickListener = new StorageCopyDepthItemAdapter.onClickListener() {
        @Override
        public void onMenuItemClick() {

        }

        @Override
        public void onItemClick(int position, FileInfo fileInfo, int viewType) {
            // A file tap notifies the check listener and then selects the row. A folder, server or
            // share tap asks the subclass to open the next depth, passing the row position along.
            if(fileInfo.isFile) {
                if (mListener != null) {
                    mListener.onCheck();
                }
                mAdapter.setSelect(position);
            } else if(fileInfo.isDir || fileInfo.isServer || fileInfo.isShare) {
                getFileDepth(position, fileInfo);
            }
        }
    };

    public StorageListDepthBaseContainer(Context context, RecyclerView recyclerView, TYPE eType, ProgressBar pbloading) {
        // Field initializers run before this body, so the adapter is given MUSIC as the media
        // type.
        mContext = context;
        mAdapter = new StorageCopyDepthItemAdapter(context, adapterClickListener);
        mAdapter.setIconClickListener(adapterIconListener);
        // The adapter's rows need the storage type, e.g. for the NETWORK add-path button.
        mAdapter.setMediaType(eType, mediaType);
        mRv      = recyclerView;

        type     = eType;
        mPbloading = pbloading;

        mRv.setAdapter(mAdapter);
    }

    public void setListener(OnAdapterCheckListener listener) {
        mListener = listener;
    }

    public int getSelectPosition(){
        if(mAdapter!=null)
            return mAdapter.getSelectPosition();
        else
            return -1;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public void setMediaType(MEDIA_TYPE type){
        // The adapter gets the current storage type paired with the new media type, as in the
        // constructor.
        mediaType = type;
        if(mAdapter != null) {
            mAdapter.setMediaType(this.type, mediaType);
        }
    }

    public void setOnSearchFinishListener(onSearchFinishListener onSearchFinishListener){
        this.onSearchFinishListener = onSearchFinishListener;
    }

    public TYPE getType() {
        return type;
    }

    public interface onSearchFinishListener {
        void onSearchFinish(boolean isFile);
        void onSearchError();
    }

    public void addHistoryData(HistoryInfo fileInfo) {
        mHistoryFileInfo.add(fileInfo);
    }

    public HistoryInfo getHistoryFileInfo(int inx) {
        // A negative index returns null.
        if(inx >= 0) return mHistoryFileInfo.get(inx);
        else return null;
    }

    public ArrayList<HistoryInfo> getHistoryFileInfo() {
        return mHistoryFileInfo;
    }

    public void setHistoryFileInfo(int inx) {
        // Keeps only the first inx entries: with four entries and inx 2, entries 2 and 3 are
        // removed. An index outside the list leaves it unchanged.
        if(inx >= 0 && inx < mHistoryFileInfo.size()) {
            int i = 0;
            for (Iterator<HistoryInfo> iterator = mHistoryFileInfo.iterator(); iterator.hasNext(); ) {
                HistoryInfo info = iterator.next();
                if (i >= inx) iterator.remove();
                i++;
            }
        }
    }

    public void setListPosition(final int position) {

        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRv.scrollToPosition(position);
            }
        }, POSITION_MOVE_DELAYED);
    }

    /**
     * Same as setListPosition but with a 50 ms delay.
     */
    public void setListPositionMove(final int position) {

        //ui가 어느정도 로딩된 이후 지연 코드.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRv.scrollToPosition(position);
            }
        }, 50);
    }

    /**
     * Shows the given list without touching either stack, so the rows can differ from the top of
     * mFileInfo until setAdapterSetData() runs.
     */
    public void setAdapterSetData(ArrayList<FileInfo> arrayList) {
        mAdapter.setData(arrayList);
        mAdapter.notifyDataSetChanged();
    }

    public void setAdapterSetData() {
        // Shows the top listing with all selections cleared; with an empty stack the adapter keeps
        // its current rows.
        int size = mFileInfo.size() - 1;

        if(size >= 0) {
            mAdapter.setData(mFileInfo.get(size));
            setDepthListAllSelect(false);
        }
    }

    public ArrayList<ArrayList<FileInfo>> getFileInfo() {
        return mFileInfo;
    }

    /**
     * 현재 adapter의 값들 ALL selected
     * @param select 선택 or 전체 선택 해제
     */
    public void setDepthListAllSelect(boolean select) {
        // Walks the list the adapter holds, while setAllSelect walks the top of mFileInfo. The two
        // differ only after setAdapterSetData(list) was given another list.
        for(int i=0; i < mAdapter.getArr().size(); i++)
            mAdapter.getArr().get(i).setSelected(select);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * depth 목록의 selected 상태 일괄 변경
     * @param select 선택 or 전체 선택 해제
     */
    public void setAllSelect(boolean select) {
        // Needs at least one loaded depth; getFileInfoSize() - 1 is the top index.
        for(int i=0; i < mFileInfo.get(getFileInfoSize() - 1).size(); i++) {
            mFileInfo.get(getFileInfoSize() - 1).get(i).setSelected(select);
        }
        mAdapter.notifyDataSetChanged();
    }

    public ArrayList<FileInfo> getCurrentDepthFileInfo() {
        return mFileInfo.get(mFileInfo.size() - 1);
    }

    public int getFileInfoSize() {
        return mFileInfo.size();
    }

    public ArrayList<ArrayList<FileInfo>> setDepthFileInfo(int inx) {
        // Same truncation as setHistoryFileInfo, applied to the listings. The stack itself is
        // returned.
        if(inx >= 0 && inx < mFileInfo.size()) {
            int i = 0;
            for (Iterator<ArrayList<FileInfo>> iterator = mFileInfo.iterator(); iterator.hasNext(); ) {
                ArrayList<FileInfo> fileInfo = iterator.next();
                if(i >= inx) iterator.remove();
                i++;
            }
        }
        return mFileInfo;
    }

    public void onBackDepth(int inx) {
        // Both stacks are cut to inx entries, and then the new top is shown. With levels [root, A,
        // B], onBackDepth(1) leaves [root], and the adapter shows root with no selection. An inx
        // equal to the size leaves the stacks whole but still clears selections.
        setHistoryFileInfo(inx);
        setDepthFileInfo(inx);
        setAdapterSetData();
    }

    /**
     * Called by the click listener with the tapped row's position.
     */
    abstract void getFileDepth(int position, FileInfo selectFileInfo);

    abstract FileInfo getSingleFileInfo(FileInfo fileinfo);

    abstract void onRefresh();

    public abstract ArrayList<FileInfo> getAllFileInfo(int inx);

    public abstract int getFolderIndexCnt(int inx);

    public abstract void getContainerClick(final FileInfo selectFileInfo);

    abstract void onAdapterIconClick(final FileInfo info, int inx);
    /**
     * background 동작이 있는 async Task에 상속 처리.
     * activity의 loading process control 담당.
     * async 사용 시 바로 가져다 사용.
     */

    protected class StorageBaseAsyncTask extends AsyncTaskParallel<Void, Void, ArrayList<FileInfo>> {

        private String message;

        /**
         * A null or empty message shows no dialog.
         */
        public StorageBaseAsyncTask(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BufferingProcessShow(true ,message);
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> result) {
            // Subclasses must call super here, as InterNalAsyncTask does, or the dialog stays
            // open.
            super.onPostExecute(result);
            BufferingProcessHide();
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(final Void... params) {
            return null;
        }
    }

    public void BufferingProcessShow(final boolean cancelable, final String message){
        // A dialog already showing is left as it is, so a second task does not replace its text.
        if (message == null || message.length() <= 0) return;

        // The dialog is created on first use and reused after that.
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) return;
        }
        else mLoadingDialog = new LodingDialog(mContext, LodingDialog.Type.NETWORK);

        if(cancelable){
            // The cancel callbacks are empty, so cancelling only closes the dialog; the task keeps
            // running.
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setCanceledOnTouchOutside(true);
            mLoadingDialog.setListener(new LodingDialog.onCancelListener() {
                @Override
                public void onCancel() { }
            });
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) { }
            });
        }

        mLoadingDialog.setMainText(message);
        mLoadingDialog.show();
    }

    public void BufferingProcessHide(){
        if(mLoadingDialog != null)
            mLoadingDialog.dismiss();
    }

    /**
     * 현재 media type에 맞는 파일만 리스트 업 시키기 위한 함수.
     * @return 각 depth console에 맞는 파일 타입의 ext array return.
     */
    protected String[] getExtListMedia() {
        // MUSIC and IMAGE have their own lists; VIDEO and ALL both get the video list.
        String[] extListMedia;
        if(mediaType == MEDIA_TYPE.MUSIC)
            extListMedia = EXT_MUSIC_LIST_MEDIA;
        else if(mediaType == MEDIA_TYPE.IMAGE)
            extListMedia = EXT_IMAGE_LIST_MEDIA;
        else
            extListMedia = EXT_VIDEO_LIST_MEDIA;
        return extListMedia;
    }

    /**
     * media 파일들의 filtering을 위한 사항.
     * @param ext 각 파일 정보에서 파싱한 ext.
     * @param extList 필터 리스트.
     * @return 필터에 걸린 경우 true, non true.
     */

    public boolean isMedia(final String ext, final String[] extList) {
        boolean matches = false;
        // Case-insensitive linear match: "MP3" matches "mp3". An empty extList gives false.
        for (int i=0; i < extList.length; i++) {
            if (ext.equalsIgnoreCase(extList[i])) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    public void getCheckItem(){
    }


    public final Comparator<FileInfo> alph_asc = new Comparator<FileInfo>() {
        @Override
        public int compare(final FileInfo o1, final FileInfo o2) {

            // If either name lacks leading digits, whole names are compared ignoring case, so "b"
            // sorts before "C".
            Matcher matcher = pattern.matcher(o1.name);

            if(!matcher.find()) {
                return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
            }

            String fileNumber1 = matcher.group();
            // The digits are parsed as a Double, so a long run of digits does not overflow an int.
            Double file1 = Double.parseDouble(fileNumber1);

            matcher = pattern.matcher(o2.name);

            if(!matcher.find()) {
                return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
            }

            String fileNumber2 = matcher.group();
            Double file2 = Double.parseDouble(fileNumber2);

            // Different leading numbers decide the order numerically: "9b" comes before "10a",
            // where text order would put "10a" first.
            int diff = file1.compareTo(file2);

            if(diff != 0) {
                return diff;
            }

            //앞부분 숫자를 제외한 나머지 이름 비교
            DecimalFormat f = new DecimalFormat("#.#");
            // On a tie, each number is printed with "#.#" and that many characters are cut from
            // the front of the name. For "3.flac" and "3-live.flac" the suffixes are ".flac" and
            // "-live.flac", so "3.flac" sorts first, although text order puts '-' before '.'.
            String numberText = f.format(file1);
            String suffix1 = o1.name.substring(numberText.length());
            numberText = f.format(file2);
            String suffix2 = o2.name.substring(numberText.length());

            if (suffix1.startsWith(".") && suffix2.startsWith("-")) {
                return -1;
            } else if (suffix1.startsWith("-") && suffix2.startsWith(".")) {
                return +1;
            } else {
                return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
            }
        }
    };
}
