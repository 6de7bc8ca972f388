/*
 * Fragment that shows a paged list of web gallery panoramas. populateListViewAsynch runs a task
 * without parameters whose onPreExecute creates the adapter and installs context-menu, scroll and
 * click listeners. The scroll listener fetches pages of mRows items from the server whenever the
 * last row is visible, and stops after a fetch returns an empty array. onPause stops the image
 * loader, cancels the pending task and drops the adapter, so the next onResume builds the list
 * again from offset 0. Choosing a row opens a viewer activity with its name and caption.
 */
package com.quarirex.photaf.ui.actions.webgallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarirex.photaf.ui.actions.FragmentDialogInterface;
import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivityMap;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.util.ArrayList;

import obg1.PhotafPro.R;

public class LoadPhotoWebActivity extends Fragment implements FragmentDialogInterface
{
    private LazyAdapterWeb mLazyAdapter = null;
    /**
     * First visible row and its top offset, kept up to date by the scroll listener and restored
     * after each page loads; viewPanoarama sets them to the opened row with offset 0.
     */
    private int mLastPosition = -1;
    private int mLastTopY = -1;
    PanoramasActivity mPanoramasActivity;
    Handler mHander = new Handler();
    /**
     * True while a page fetch is in flight; the scroll listener starts no new fetch while it is
     * set.
     */
    volatile boolean mRunningAsynch = false;
    int mDestPos = 0;
    int mRows = 10;
    /**
     * -1 means no page requested yet; the scroll listener then turns it into offset 0.
     */
    int mCurrentPos = -1;
    GetFilesListAsyncTask mCurrentTask;
    /**
     * Cleared by an empty page to stop further fetches; populateListViewAsynch sets it again.
     */
    boolean mHasItems = true;

    ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.load_from_web, container, false);

        mListView = (ListView) view.findViewById(R.id.list);

        return view;
    }

    /**
     * Item ids for the row context menu that onContextItemSelected dispatches on.
     */
    static final int CONTEXTMENU_VIEW = 0, CONTEXTMENU_POST_FACEBOOK = 1, CONTEXTMENU_SHARE = 2,
            CONTEXTMENU_CANCEL = 3;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int position = info.position;

        switch (item.getItemId())
        {
            case CONTEXTMENU_VIEW:
                // open panorama
                if (mLazyAdapter != null && mLazyAdapter.mData != null)
                    viewPanoarama(mLazyAdapter.mData, position);
                return true;
            case CONTEXTMENU_POST_FACEBOOK:
                if (position >= 0 && mLazyAdapter != null && mLazyAdapter.mData != null)
                {
                    String url = mLazyAdapter.mData.get(position)[0];
                    ViewPanoramaActivity.postToFacebookWall(mPanoramasActivity, url, true, mLazyAdapter.mData
                            .get(position)[1]);
                }
                return true;
            case CONTEXTMENU_SHARE:
                if (position >= 0 && mLazyAdapter != null && mLazyAdapter.mData != null)
                {
                    // The shared text is a page address built from the row's identifier; the
                    // caption goes into the subject.
                    String url = "https://www.photaf.com/index.php?PanoramaId=" + mLazyAdapter.mData.get(position)[0];
                    String title = mLazyAdapter.mData.get(position)[1];
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Checkout this panorama on Photaf.com: " + title);
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(Intent.createChooser(intent, "Share Panorama from Photaf.com"));
                }
                return true;
            case CONTEXTMENU_CANCEL:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * The viewer gets a bundle with Action 3 and the row's name and caption, and is started with
     * request code 3.
     */
    protected void viewPanoarama(ArrayList<String[]> aFileDescriptions, int position)
    {
        if (position >= 0)
        {
            mLastPosition = position;
            mLastTopY = 0;

            Intent intent = null;

            boolean mapAvailable = true;

            try
            {
                // Only tests whether the maps class is on the runtime classpath; if loading fails,
                // the plain viewer is used.
                Class.forName("com.google.android.maps.MapActivity");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                mapAvailable = false;
            }

            if (mapAvailable)
                intent = new Intent(mPanoramasActivity, ViewPanoramaActivityMap.class);
            else
                intent = new Intent(mPanoramasActivity, ViewPanoramaActivity.class);

            Bundle bundle = new Bundle();

            bundle.putInt("Action", 3);
            bundle.putString("FileName", aFileDescriptions.get(position)[0]);
            bundle.putString("Caption", aFileDescriptions.get(position)[1]);

            intent.putExtras(bundle);

            startActivityForResult(intent, 3);
        }
    }

    /**
     * Runs a task with no parameters, for which doInBackground returns null, so its effect is
     * onPreExecute creating the adapter and listeners when none exist.
     */
    void populateListViewAsynch()
    {
        mHasItems = true;

        mCurrentTask = new GetFilesListAsyncTask();
        mCurrentTask.execute();
    }

    private ListView setAlertFilesListView(LazyAdapterWeb adapter)
    {
        // Opaque dark gray in ARGB.
        ColorDrawable divcolor = new ColorDrawable(0xFF444444); // Gray

        mListView.setDivider(divcolor);
        mListView.setDividerHeight(1);

        mListView.setAdapter(adapter);

        return mListView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The values start at -1 and 0, and onPause resets them to the same pair, so the first
        // resume and each one after a pause rebuild the list; once a page has loaded they match,
        // and the existing list is kept.
        if (mCurrentPos != mDestPos)
            populateListViewAsynch();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host must be a PanoramasActivity, otherwise the cast throws.
        mPanoramasActivity = (PanoramasActivity) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mPanoramasActivity = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        hideLoadDialog();

        if (mLazyAdapter != null)
        {
            mLazyAdapter.mImageLoader.stopThread();

            if (mCurrentTask != null)
            {
                mCurrentTask.cancel(true);
                mCurrentTask = null;
                mRunningAsynch = false;
            }

            // With the adapter null, the next task's onPreExecute builds a new adapter and
            // reinstalls the listeners.
            mLazyAdapter = null;

            mCurrentPos = -1;
            mDestPos = 0;
        }
    }

    class GetFilesListAsyncTask extends AsyncTask<Integer, Integer, String[][]>
    {
        boolean mShowDialog = true;

        @Override
        protected String[][] doInBackground(Integer... aParams)
        {
            synchronized (this)
            {
                // Expects exactly a start offset and a row count greater than zero; the
                // parameterless first run returns null here.
                if (aParams == null || aParams.length != 2 || aParams[1] <= 0)
                    return null;

                Debug.d("Loading from pos:" + aParams[0] + " Rows Count " + aParams[1]);

                return PhotoStorage.getWebIdList(aParams[0], aParams[1]);
            }
        }

        @Override
        protected void onCancelled(String[][] result)
        {
            super.onCancelled(result);
            hideLoadDialog();
        }

        @Override
        protected void onPostExecute(String[][] result)
        {
            // mShowDialog is false only for the task that created the adapter, which never showed
            // the dialog.
            if (mShowDialog)
                hideLoadDialog();

            super.onPostExecute(result);

            try
            {
                if (!isCancelled())
                {
                    // Pages are appended only while the adapter still exists, and mCurrentPos is
                    // then set to the requested offset. An empty array means no more rows, so
                    // mHasItems stops further fetches; a null result changes nothing.
                    if (result != null && result.length > 0 && mLazyAdapter != null)
                    {
                        mLazyAdapter.addMoreItems(result);
                        mCurrentPos = mDestPos;
                    }
                    else if (result != null && result.length == 0)
                        mHasItems = false;

                    // Restores the saved scroll position after the list grows; position 0 needs no
                    // restore.
                    if (mListView != null)
                        if (mLastPosition > 0 && mLastPosition < mListView.getCount())
                            mListView.setSelectionFromTop(mLastPosition, mLastTopY);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Runs only when the task completes; for a cancelled task, onPause clears the flag
            // instead.
            mRunningAsynch = false;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Only a task that finds no adapter builds the list; later tasks find it and show the
            // progress dialog instead.
            if (mLazyAdapter == null)
            {
                mShowDialog = false;

                mLazyAdapter = new LazyAdapterWeb(mPanoramasActivity.getApplicationContext(), new String[0][]);

                ListView listView = setAlertFilesListView(mLazyAdapter);

                listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
                {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
                    {
                        menu.setHeaderTitle(getString(R.string.photaf_context_title));
                        menu.add(0, CONTEXTMENU_VIEW, 0, getString(R.string.photaf_context_view));
                        menu.add(0, CONTEXTMENU_POST_FACEBOOK, 0,
                                getString(R.string.photaf_menu_facebook_wall_post));
                        menu.add(0, CONTEXTMENU_SHARE, 0, getString(R.string.photaf_context_share));
                        menu.add(0, CONTEXTMENU_CANCEL, 0, getString(R.string.photaf_context_cancel));
                    }
                });

                listView.setOnScrollListener(new AbsListView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState)
                    {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                            int totalItemCount)
                    {
                        // For example, first row 5 and 6 visible rows give 11; a total of 11 means
                        // the last row is on screen. An empty list gives 0 == 0, which also
                        // triggers a fetch.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        mLastPosition = firstVisibleItem;

                        View v = view.getChildAt(0);

                        int tempTop = (v == null) ? 0 : v.getTop();

                        mLastTopY = tempTop;

                        // Load the next page once the end of the list is visible
                        synchronized (GetFilesListAsyncTask.this)
                        {
                            if (lastItem == totalItemCount)
                            {
                                if (!mRunningAsynch && mHasItems)
                                {
                                    mRunningAsynch = true;
                                    mDestPos = mCurrentPos;

                                    // With mRows 10, successive requests start at 0, 10, 20 and so
                                    // on.
                                    if (mDestPos < 0)
                                        mDestPos = 0;
                                    else
                                        mDestPos = mDestPos + mRows;

                                    // Advanced as soon as the request starts, so the next trigger
                                    // moves on from here; onPostExecute later stores the same
                                    // value.
                                    mCurrentPos = mDestPos;

                                    // A new task each time, since an AsyncTask instance can
                                    // execute only once.
                                    GetFilesListAsyncTask t = new GetFilesListAsyncTask();
                                    // Kept so that onPause cancels it with the adapter it fills.
                                    mCurrentTask = t;

                                    t.execute(new Integer[]
                                    { mDestPos, mRows });
                                }
                            }
                        }
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        if (position >= 0 && mLazyAdapter != null && mLazyAdapter.mData != null)
                            viewPanoarama(mLazyAdapter.mData, position);
                    }
                });
            }
            else
                createLoadDialog(getString(R.string.photaf_loading_from_web));
        }
    }

    //
    // Load dialog
    //
    public final int DIALOG_LOAD = 100;
    private String m_LoadMessage = "";
    ProgressDialog m_ProgressDialog = null;

    /**
     * Stores the message that onCreateDialog puts into the progress dialog, then asks the activity
     * to show it.
     */
    public synchronized void createLoadDialog(String aLoadMessage)
    {
        m_LoadMessage = aLoadMessage;
        mPanoramasActivity.showDialog(DIALOG_LOAD);
    }

    /**
     * Does nothing until onCreateDialog has built a dialog.
     */
    public synchronized void setLoadDialogProgress(int aProgress)
    {
        if (m_ProgressDialog != null)
            m_ProgressDialog.setProgress(aProgress);
    }

    /**
     * removeDialog discards the dialog, so the next show builds a new one that carries the current
     * message.
     */
    public synchronized void hideLoadDialog()
    {
        if (mPanoramasActivity != null)
            mPanoramasActivity.removeDialog(DIALOG_LOAD);
    }

    /**
     * Handles only DIALOG_LOAD and returns null for other ids. It builds a spinner that the user
     * cannot cancel and shows it at once.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        if (id != DIALOG_LOAD)
            return null;

        m_ProgressDialog = new ProgressDialog(mPanoramasActivity);
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_ProgressDialog.setMessage(m_LoadMessage);
        m_ProgressDialog.setCancelable(false);

        m_ProgressDialog.show();

        return m_ProgressDialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog)
    {
    }
}
