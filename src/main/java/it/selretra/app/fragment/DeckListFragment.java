/*
 * Builds the drawer's expandable deck list, with a profile header (avatar, editable name, photo
 * indicator) and a footer of deck actions. The host supplies click handlers through setters;
 * onCreateView attaches them, so they must be set before the view is built. Two broadcast
 * receivers, registered in onCreate and unregistered in onDestroy, keep the list and the indicator
 * current. The avatar flow chains activity results: a camera capture (request 0) goes on to
 * cropping (request 2), while a picked photo (request 1) is saved directly. The chosen URI is kept
 * in Prefs under user_avatar_uri, and the name under user_name.
 */
package it.selretra.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import it.selretra.app.R;
import it.selretra.app.activity.DeckManageActivity;
import it.selretra.app.activity.HelpSupportActivity;
import it.selretra.app.activity.PhotoCropActivity;
import it.selretra.app.activity.PhotoPickActivity;
import it.selretra.app.adapter.PhotosAndNotesAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.Deck;
import it.selretra.app.callback.NameListener;
import it.selretra.app.callback.RefreshListener;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;
import it.selretra.app.widgets.CircularImageView;
import it.selretra.app.widgets.CreateDeckDialog;
import it.selretra.app.widgets.CustomExpandableListView;
import it.selretra.app.widgets.SelretraEditText;
import it.selretra.app.widgets.SelretraTextView;

import java.io.File;
import java.util.Calendar;

@SuppressLint({"InflateParams", "ValidFragment", "HandlerLeak"})
public class DeckListFragment extends BaseFragment implements
        View.OnClickListener, RefreshListener {

    private static final String TAG = "DeckListFragment";
    // Handlers supplied by the host. They are read once in onCreateView, so a null field leaves
    // the list without that handler.
    private ExpandableListView.OnChildClickListener childClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private View.OnClickListener photoClickListener;
    private TextView indicatorView;
    private CustomExpandableListView notesList;
    // Temporary camera capture. It is created on the take-photo click, checked at request 0,
    // deleted after the crop returns at request 2, and reset to null when the capture is
    // cancelled.
    private File avatarFile;
    private Dialog avatarDialog;
    private CircularImageView avatarView;
    private SelretraEditText nameEdit;
    private SelretraTextView myPhotosView;
    private PhotosAndNotesAdapter deckAdapter;
    private DataChangedReceiver dataChangedReceiver;
    private IndicatorReceiver indicatorReceiver;
    // Notified with the id of a deck when a delete broadcast for that deck arrives.
    private NameListener deckListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
        dataChangedReceiver = new DataChangedReceiver();
        IntentFilter dataChangedFilter = new IntentFilter();
        // Deck changes arrive as create, delete or modify actions; the receiver also checks the
        // data_source extra before acting.
        dataChangedFilter.addCategory("Deck");
        dataChangedFilter.addAction("create");
        dataChangedFilter.addAction("delete");
        dataChangedFilter.addAction("modify");
        indicatorReceiver = new IndicatorReceiver();
        IntentFilter indicatorFilter = new IntentFilter();
        indicatorFilter.addAction("photo_taken_indicator");
        indicatorFilter.addAction("today_in_history_indicator");
        // Both receivers are registered on the host activity and unregistered in onDestroy.
        getActivity().registerReceiver(dataChangedReceiver, dataChangedFilter, DBBroadcastIntent.PERMISSION, null);
        getActivity().registerReceiver(indicatorReceiver, indicatorFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_deck_list, container,
                false);
        // Header and footer are inflated without a parent because the list gives them their layout
        // params when they are added.
        View header = inflater.inflate(R.layout.deck_list_header, null);
        View footer = inflater.inflate(R.layout.deck_list_footer, null);
        avatarView = (CircularImageView) header.findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(this);
        nameEdit = (SelretraEditText) header.findViewById(R.id.et_set_profile);

        // An empty string means nothing is stored. The stored avatar is shown only when its URI
        // path points to an existing file; otherwise the layout's default image stays.
        String avatarUriString = Prefs.loadString(getActivity(), "user_avatar_uri", "");
        String name = Prefs.loadString(getActivity(), "user_name", "");

        if (! TextUtils.isEmpty(avatarUriString)) {
            Uri uri = Uri.parse(avatarUriString);
            File file = new File(uri.getPath());
            if (file.exists()) {
                avatarView.setImageURI(uri);
            }
        }
        if (! TextUtils.isEmpty(name)) nameEdit.setText(name);

        indicatorView = (TextView) header.findViewById(R.id.tv_indicator);
        // The indicator is hidden only when there are no moments and the stored
        // same_day_in_history value is not today's yyyyMMdd date. For example, 0 moments with
        // yesterday's date stored hides it, 0 moments with today's date stored shows it, and 3
        // moments always show it.
        int photoCount = DatabaseController.countMoments(getActivity());
        String today = DateFormatUtil.formatDate(
                "yyyyMMdd", Calendar.getInstance()
                        .getTimeInMillis());
        String lastDate = Prefs.loadString(getActivity(), "same_day_in_history", "");
        if (photoCount <= 0 && !today.equals(lastDate)) {
            indicatorView.setVisibility(View.GONE);
        } else {
            indicatorView.setVisibility(View.VISIBLE);
        }
        SelretraTextView createDeckView = (SelretraTextView) footer
                .findViewById(R.id.tv_create_deck);
        createDeckView.setOnClickListener(this);
        SelretraTextView manageDeckView = (SelretraTextView) footer
                .findViewById(R.id.tv_manage_deck);
        manageDeckView.setOnClickListener(this);
        SelretraTextView helpSupportView = (SelretraTextView) footer
                .findViewById(R.id.tv_help_feedback);
        helpSupportView.setOnClickListener(this);
        SelretraTextView explorePhotosView = (SelretraTextView) header
                .findViewById(R.id.tv_explore_photos);
        // photoClickListener is read at this point, so setPhotoClickListener must be called before
        // the view is created.
        explorePhotosView.setOnClickListener(photoClickListener);
        myPhotosView = (SelretraTextView) header.findViewById(R.id.tv_my_photos);
        myPhotosView.setOnClickListener(photoClickListener);
        rootView.setOnClickListener(this);
        notesList = (CustomExpandableListView) rootView
                .findViewById(R.id.all_photo_notes);
        // Header and footer are added before the adapter is set, which older ListView versions
        // require.
        notesList.addHeaderView(header);
        notesList.addFooterView(footer);
        deckAdapter = new PhotosAndNotesAdapter(getActivity());
        notesList.setCustomAdapter(deckAdapter);
        notesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public final boolean onGroupClick(ExpandableListView parent, View v,
                                           int groupPosition, long id) {
                AnalyticsTracker.logEvent(getActivity(), "Click_LeftDrawer_MyDecks");
                // Returning false lets the list expand or collapse the group as it normally would.
                return false;
            }
        });
        notesList.setOnChildClickListener(childClickListener);
        notesList.setOnItemLongClickListener(itemLongClickListener);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Saved on every editor action. Empty text is never saved, so clearing the field
                // keeps the previously stored name.
                String name = nameEdit.getText().toString();
                if (!TextUtils.isEmpty(name))
                    Prefs.saveString(getActivity(), "user_name", name);
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();
        UmengAnalytics.onPageStart("DeckListFragment");
        // The deck list is reloaded and group 0 expanded on every resume, which picks up changes
        // made in other screens.
        deckAdapter.reload();
        if (notesList != null) notesList.expandGroup(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd("DeckListFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving again on stop catches edits that ended without an editor action. As above, empty
        // text leaves the stored name unchanged.
        String name = nameEdit.getText().toString();
        if (! TextUtils.isEmpty(name)) {
            Prefs.saveString(getActivity(), "user_name", name);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the activity is still attached when onDestroy
        // runs, so getActivity() is available here.
        getActivity().unregisterReceiver(dataChangedReceiver);
        getActivity().unregisterReceiver(indicatorReceiver);
        dataChangedReceiver = null;
        indicatorReceiver = null;
        Logger.logDebug(TAG, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // The camera result for request 0 is sent on to cropping only when the capture
                // file exists and is not empty; the crop returns as request 2.
                if (Activity.RESULT_OK == resultCode) {
                    // The file is rebuilt from the path set on the take-photo click, before the
                    // camera was started.
                    avatarFile = new File(avatarFile.getAbsolutePath());
                    if (avatarFile.exists() && avatarFile.length() > 0) {
                        Intent intent = new Intent(getActivity(), PhotoCropActivity.class);
                        intent.putExtra("image_path", avatarFile.getAbsolutePath());
                        startActivityForResult(intent, 2);
                    }
                } else {
                    avatarFile = null;
                }
                break;
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    // Request 1 comes from PhotoPickActivity. Its returned URI is shown and saved
                    // only when the file at its path exists.
                    Uri uri = data.getData();
                    if (uri != null) {
                        File file = new File(uri.getPath());
                        if (file.exists()) {
                            Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                            avatarView.setImageDrawable(drawable);
                            Prefs.saveString(getActivity(), "user_avatar_uri", uri.toString());
                        }
                    }
                }
                break;
            case 2:
                if (Activity.RESULT_OK == resultCode) {
                    // Request 2 is the cropper's result and is handled like a picked photo. The
                    // temporary capture is cleaned up below whether or not the crop succeeded.
                    Uri uri = data.getData();
                    if (uri != null) {
                        File file = new File(uri.getPath());
                        if (file.exists()) {
                            Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                            avatarView.setImageDrawable(drawable);
                            Prefs.saveString(getActivity(), "user_avatar_uri", uri.toString());
                        }
                    }
                }
                // After cropping, the temp capture is deleted.
                if (avatarFile != null && avatarFile.exists()) {
                    if (avatarFile.delete()) {
                        Logger.logDebug(TAG, "temp file deleted");
                    } else {
                        Logger.logDebug(TAG, "unable to delete temp file");
                    }
                } else {
                    Logger.logDebug(TAG, "temp avatar doesn't exists");
                }
                break;
            default:
                break;
        }
        // Called after the local handling, so super also sees every request code, including the
        // three handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_create_deck:
                AnalyticsTracker.logEvent(getActivity(), "Click_LeftDrawer_CreateDeck");
                CreateDeckDialog dialog = new CreateDeckDialog(getActivity());
                dialog.setListener(this);
                dialog.show();
                break;
            case R.id.tv_manage_deck:
                AnalyticsTracker.logEvent(getActivity(), "Click_LeftDrawer_ManageDeck");
                startActivity(new Intent(getActivity(), DeckManageActivity.class));
                break;
            case R.id.tv_help_feedback:
                AnalyticsTracker.logEvent(getActivity(), "Click_LeftDrawer_HelpSupport");
                startActivity(new Intent(getActivity(), HelpSupportActivity.class));
                break;
            case R.id.iv_avatar:
                AnalyticsTracker.logEvent(getActivity(), "Click_LeftDrawer_PhotoLytics");
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View layout = inflater.inflate(R.layout.dialog_menu_edit_avatar, null);
                avatarDialog = new Dialog(getActivity(), R.style.AvatarEditDialog);
                avatarDialog.setContentView(layout);
                TextView title = (TextView) layout.findViewById(R.id.tv_title);
                // The title and the delete option depend on whether the stored avatar URI still
                // points to an existing file.
                String avatarUriString = Prefs.loadString(getActivity(), "user_avatar_uri", "");
                // The delete option is only offered when a stored avatar file exists
                if (!TextUtils.isEmpty(avatarUriString)) {
                    Uri uri = Uri.parse(avatarUriString);
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        title.setText(R.string.title_edit_avatar);
                        layout.findViewById(R.id.tv_delete).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.tv_delete).setOnClickListener(this);
                    } else {
                        title.setText(R.string.title_add_avatar);
                        layout.findViewById(R.id.tv_delete).setVisibility(View.GONE);
                    }
                } else {
                    title.setText(R.string.title_add_avatar);
                    layout.findViewById(R.id.tv_delete).setVisibility(View.GONE);
                }
                layout.findViewById(R.id.tv_take).setOnClickListener(this);
                layout.findViewById(R.id.tv_choose).setOnClickListener(this);
                // Clicks on the content and on the layout root also come back to this onClick.
                // Only the R.id.root case dismisses the dialog, and other ids fall through to
                // default.
                layout.findViewById(R.id.content).setOnClickListener(this);
                layout.setOnClickListener(this);
                avatarDialog.show();
                break;
            case R.id.root:
                if (avatarDialog != null && avatarDialog.isShowing()) {
                    avatarDialog.dismiss();
                }
                break;
            case R.id.tv_take:
                if (avatarDialog != null && avatarDialog.isShowing()) {
                    avatarDialog.dismiss();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Captures go into a hidden folder on external storage; mkdirs has no effect when
                // the folder already exists.
                File directory = new File(Environment
                        .getExternalStorageDirectory().getAbsolutePath()
                        + "/.vibinavatar");
                directory.mkdirs();
                // The file name is the thread's CPU time in milliseconds plus a fixed suffix, and
                // onActivityResult request 0 reads this file back.
                avatarFile = new File(directory + File.separator
                        + SystemClock.currentThreadTimeMillis()
                        + "_.temp_avatar.avatar");
                Uri tempURI = Uri.fromFile(avatarFile);
                // The camera writes the full image to this file URI instead of returning it in the
                // result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempURI);
                startActivityForResult(intent, 0);
                break;
            case R.id.tv_choose:
                if (avatarDialog != null && avatarDialog.isShowing()) {
                    avatarDialog.dismiss();
                }
                Intent chooseIntent = new Intent(getActivity(),
                        PhotoPickActivity.class);
                startActivityForResult(chooseIntent, 1);
                break;
            case R.id.tv_delete:
                if (avatarDialog != null && avatarDialog.isShowing()) {
                    avatarDialog.dismiss();
                }
                String uriString = Prefs.loadString(getActivity(), "user_avatar_uri", "");
                // The file is deleted, the pref cleared and the default icon shown only when the
                // stored path exists. A pref pointing to a missing file is left in place.
                if (!TextUtils.isEmpty(uriString)) {
                    Uri uri = Uri.parse(uriString);
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        file.delete();
                        Prefs.saveString(getActivity(), "user_avatar_uri", "");
                        avatarView.setImageResource(R.drawable.ic_avatar);
                    }
                }
                break;
            default:
                break;
        }
    }

    // Read each time a delete broadcast arrives, so it can be set at any time.
    public final void setDeckListener(NameListener listener) {
        deckListener = listener;
    }

    // Attached in onCreateView; a listener set after the view exists does not reach the list until
    // the view is rebuilt.
    public final void setChildClickListener(
            ExpandableListView.OnChildClickListener listener) {
        childClickListener = listener;
    }

    public final void setItemLongClickListener(
            AdapterView.OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public final void setPhotoClickListener(View.OnClickListener listener) {
        photoClickListener = listener;
    }

    @Override
    public final void onRefresh() {
        if (notesList != null) notesList.expandGroup(0);
    }

    // Needs the view, because myPhotosView is set in onCreateView. The adapter is cleared and
    // redrawn only when a deck is currently selected, so a repeated call does not redraw.
    public final void selectMyPhotos() {
        myPhotosView.setSelected(true);
        if (deckAdapter != null && !TextUtils.isEmpty(deckAdapter.getSelectedDeck())) {
            deckAdapter.setSelectedDeck("");
            deckAdapter.notifyDataSetChanged();
        }
    }

    public final View getMyPhotosView() {
        return myPhotosView;
    }

    public final PhotosAndNotesAdapter getDeckAdapter() {
        return deckAdapter;
    }

    // Acts only when data_source is "Deck", and reads the deck parcel from the extra named by that
    // same value. A delete without a deck or deck id returns before reloading. Every other deck
    // action reloads the adapter.
    class DataChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String dataSource = intent.getStringExtra("data_source");
            String action = intent.getAction();
            if ("Deck".equals(dataSource)) {
                Deck deck = intent.getParcelableExtra(dataSource);
                if ("delete".equals(action)) {
                    if (deck == null || TextUtils.isEmpty(deck.deckId)) {
                        return;
                    }
                    if (deckListener != null) {
                        deckListener.onNameChanged(deck.deckId);
                    }
                }
                // The reload is posted to the UI thread and skipped once the fragment is detached
                // from its activity.
                if (getActivity() != null && deckAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deckAdapter.reload();
                        }
                    });
                }
            }
        }
    }

    // The force_show_indicator extra shows the indicator even with zero moments. Unlike
    // onCreateView, this receiver does not check the same-day date.
    class IndicatorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                boolean showIndicator = intent.getBooleanExtra(
                        "force_show_indicator", false);
                // The count is read again on each broadcast, so new moments show the indicator
                // without a reload.
                int photoCount = DatabaseController.countMoments(getActivity());
                if (indicatorView != null) {
                    if (photoCount <= 0 && !showIndicator) {
                        indicatorView.setVisibility(View.GONE);
                    } else {
                        indicatorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

}
