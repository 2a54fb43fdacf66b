package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.core.common.ViewUtils;
import com.core.network.ws.APIImpl;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.CloudDirectory;
import com.core.network.ws.restMessages.CloudDirectoryResponse;
import com.core.network.ws.restMessages.CloudScanResponse;
import com.core.network.ws.restMessages.CloudUpload;
import com.core.network.ws.restMessages.CloudUploadRequest;
import com.core.network.ws.restMessages.CloudUploadResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.threading.AsyncTaskEx;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.bradatia.shell.core.DeviceEventsHandler;
import com.bradatia.shell.core.messages.DeviceEvent;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.google.android.gms.common.util.Strings;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.adapter.DirectoryItemBundle;
import com.velmetra.bradatia.management.ui.adapter.FilePath;
import com.velmetra.bradatia.management.ui.adapter.IconTreeItemHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a device's cloud directory tree and its upload list. Upload changes arrive as live device
 * events.
 */
public class CloudActivity extends AbstractRoboActivity implements DeviceEventsHandler.DeviceEventsHandlerListener {

    public static final String EXTRA_DEVICE = "device";

    RESTShellDevice device;

    ViewGroup treeViewHolder;
    ScrollView uploadScroll;
    ViewGroup uploadScrollContent;

    TreeNode treeRoot = TreeNode.root();
    AndroidTreeView treeView;

    View refreshImage;
    TextView deviceNameView;

    View menuBackButton;

    DeviceEventsHandler eventsHandler;
    boolean rebootingEventHandler;

    /**
     * Keyed by upload id. Entries are changed both from the events handler and from task callbacks,
     * all on the UI thread.
     */
    private HashMap<String, CloudUpload> uploads = new HashMap<>();

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        if(getSupportActionBar() != null) getSupportActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        // The events handler is closed before the base teardown so it stops delivering events to
        // this activity.
        if(eventsHandler != null) eventsHandler.closeAndCleanup();
        super.onDestroy();
    }

    @Override
    protected String getGAPageName() {
        return null;
    }

    @Override
    protected String getTackingPageKey() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The device arrives as a JSON string in EXTRA_DEVICE and is parsed before super.onCreate.
        // prepareViews shows the device's name, so it must be set before views are prepared.
        if(getIntent() != null && getIntent().hasExtra(EXTRA_DEVICE))
        {
            device = RESTShellDevice.fromJsonString(getIntent().getExtras().getString(EXTRA_DEVICE), RESTShellDevice.class);
        }
        super.onCreate(savedInstanceState);

        // Without a device the user gets a toast and the screen closes.
        if(device == null)
        {
            DTPToastUtil.dispatch("No device provided", DTPToastUtil.DTPToastTheme.DARK, this);
            finish();
            return;
        }

        new LoadDirsTask().execute();
    }

    @Override
    protected void prepareViews() {
        treeViewHolder = findViewById(R.id.treeViewHolder);
        uploadScroll = findViewById(R.id.uploadScroll);
        uploadScrollContent = findViewById(R.id.uploadScrollContent);
        deviceNameView = findViewById(R.id.deviceNameView);
        menuBackButton = findViewById(R.id.menuBackButton);
        refreshImage = findViewById(R.id.refreshImage);

        treeView = new AndroidTreeView(this, treeRoot);
        treeView.setDefaultAnimation(true);
        treeView.setUse2dScroll(true);
        treeView.setDefaultViewHolder(IconTreeItemHolder.class);
        treeView.setDefaultNodeClickListener(nodeClickListener);

        menuBackButton.setOnClickListener(view -> finish());

        refreshImage.setOnClickListener(view -> new LoadDirsTask().execute());

        eventsHandler = new DeviceEventsHandler();
        eventsHandler.setListener(CloudActivity.this);
        eventsHandler.startChecking(CloudActivity.this);

        if(device != null) deviceNameView.setText(device.getName());
    }

    /**
     * Only file nodes, marked by the cloud_file icon, request an upload. Directory taps are left
     * to the tree view.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            Log.e(getClass().getName(), "Last clicked: " + item.text);
            if(item != null && item.iconImage == R.drawable.cloud_file) {
                DirectoryItemBundle bundle = (DirectoryItemBundle) item.payload;
                new MarkForUploadTask(bundle).execute();
            }
        }
    };

    /**
     * Asks the device to scan, then fetches the upload list and the directory descriptor. The scan
     * result is fetched only when the descriptor has a non-blank directory URL. Otherwise
     * getFilesResponse stays null and the existing tree is kept.
     */
    private class LoadDirsTask extends AsyncTaskEx<Void, Void, Void>
    {
        WsHTTPResponse<CloudDirectoryResponse> getResult;
        WsHTTPResponse<CloudScanResponse> getFilesResponse;
        WsHTTPResponse<CloudUploadResponse> getUploadsResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            shellService.cloudScanExecute(device.getSerial());
            getUploadsResponse = shellService.cloudUploads(device.getSerial());
            getResult = shellService.cloudDirectoryGet(device.getSerial());
            if(getResult.isValid() && !Strings.isEmptyOrWhitespace(getResult.getExpectedResponse().getDirectoryUrl()))
            {
                getFilesResponse = shellService.cloudScanResult(null,
                        getResult.getExpectedResponse().getDirectoryUrl());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            if(getFilesResponse != null && getFilesResponse.isValid())
            {
                CloudScanResponse response = getFilesResponse.getExpectedResponse();
                // A fresh root replaces the old one, so a refresh does not append duplicate nodes.
                treeRoot = TreeNode.root();
                treeView.setRoot(treeRoot);
                // Only the root directory (empty key) is walked; subdirectories are reached recursively
                for(Map.Entry<String, CloudDirectory> rootDirEntry : response.getDirectories().entrySet())
                {
                    if(rootDirEntry.getKey().length() == 0)
                    {
                        extractDir(rootDirEntry.getKey(), rootDirEntry.getValue(), response, null);
                    }
                }
                treeViewHolder.removeAllViews();
                treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                treeViewHolder.addView(treeView.getView());
                treeView.collapseAll();
            }
            // The server list replaces the local map wholesale, including any entries added by
            // events.
            if(getUploadsResponse.isValid())
            {
                uploads = getUploadsResponse.getExpectedResponse().getUploads();
                updateUploadList();
            }
            setLoading(false);
        }
    }

    private void setLoading(boolean loading) {
        if(loading) {
            // Spins the refresh icon about its centre, one turn per 1200 ms, until
            // setLoading(false) clears it.
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1200);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            refreshImage.startAnimation(rotate);
        }
        else
        {
            refreshImage.clearAnimation();
        }
    }

    /**
     * The directories map is keyed by path relative to the root, and the root's key is "". A
     * subdirectory "b" under parent "a" is looked up as "a/b", and under the root as "b". A
     * subdirectory without its own map entry appears as an empty node. A null parentNode means
     * children attach to treeRoot.
     */
    private void extractDir(String parentDirPath, CloudDirectory directory, CloudScanResponse response, TreeNode parentNode)
    {
        if(directory.getDirs() != null) {
            for (String subDirPath : directory.getDirs()) {
                DirectoryItemBundle bundle = new DirectoryItemBundle(new FilePath(subDirPath, parentDirPath), null);
                TreeNode subDirNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.cloud_directory, subDirPath, bundle));
                if (parentNode != null) {
                    parentNode.addChild(subDirNode);
                } else {
                    treeRoot.addChild(subDirNode);
                }
                String entryPathKey = !Strings.isEmptyOrWhitespace(parentDirPath) ? parentDirPath + "/" + subDirPath : subDirPath;
                if (response.getDirectories().containsKey(entryPathKey)) {
                    extractDir(entryPathKey, response.getDirectories().get(entryPathKey), response, subDirNode);
                }
            }
        }
        if(directory.getFiles() != null) {
            // Only element 0 of each file entry, the name, is used. Any further elements are
            // ignored.
            for (String[] fileNameAndId : directory.getFiles()) {
                DirectoryItemBundle fileBundle = new DirectoryItemBundle(new FilePath(fileNameAndId[0], parentDirPath), null);
                TreeNode fileNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.drawable.cloud_file, fileNameAndId[0], fileBundle));
                if (parentNode != null) {
                    parentNode.addChild(fileNode);
                } else {
                    treeRoot.addChild(fileNode);
                }
            }
        }
    }

    private class MarkForUploadTask extends AsyncTaskEx<Void, Void, Void>
    {
        private DirectoryItemBundle bundle;
        WsHTTPResponse<CloudUploadRequest> response;
        public MarkForUploadTask(DirectoryItemBundle bundle)
        {
            this.bundle = bundle;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String filePath = bundle.path.path;
            // The key is fileName + "/" + path, the same shape as the directory keys in
            // extractDir. With a blank fileName the path is sent alone.
            String pathKey = !Strings.isEmptyOrWhitespace(bundle.path.fileName) ? bundle.path.fileName + "/" + filePath : filePath;
            response = shellService.cloudUploadRequest(device.getSerial(), pathKey);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(response.isValid())
            {
                response.getExpectedResponse().getUpload();
            }
        }
    }

    /**
     * Events from the events thread are handed to the UI thread, where the uploads map is read and
     * replaced as well, so the map is only ever used from that one thread.
     */
    @Override
    public void handlerOnEvent(DeviceEvent event) {
        if(Looper.myLooper() != Looper.getMainLooper())
        {
            runOnUiThread(() -> handlerOnEvent(event));
            return;
        }
        if(event.getEventName().equals("upload:scan"))
        {
            // scan events need no handling here
        }
        else if(event.getEventName().equals("upload:update"))
        {
            Log.e(getClass().getName(), "event update: " + event.serialize());
            // Events for other devices, or without an upload, are ignored.
            if(event.getUpload() != null && event.getDeviceSerial() != null && event.getDeviceSerial().equals(device.getSerial())) {
                if(!uploads.containsKey(event.getUpload().getUploadId()))
                {
                    uploads.put(event.getUpload().getUploadId(), event.getUpload());
                }
                else
                {
                    // The new upload object inherits the row view from the one it replaces, so the
                    // map entry keeps pointing at a row.
                    Object previousAttachment = uploads.get(event.getUpload().getUploadId()).getAttachment();
                    event.getUpload().setAttachment(previousAttachment);
                    uploads.put(event.getUpload().getUploadId(), event.getUpload());
                }
                runOnUiThread(() ->
                {
                    updateUploadList();
                    updateOngoingUploads();
                });
            }
        }
        else if(event.getEventName().equals("upload:delete"))
        {
            if(event.getUploadId() != null && uploads.containsKey(event.getUploadId()))
            {
                uploads.remove(event.getUploadId());
                runOnUiThread(() -> updateUploadList());
            }
        }
    }

    /**
     * Rebuilds every row from scratch. Deleted uploads are skipped. Each shown upload gets its row
     * as its attachment, which updateOngoingUploads relies on. The loop runs over a copy, so
     * changes to uploads during the rebuild do not affect it.
     */
    private synchronized void updateUploadList()
    {
        HashMap<String, CloudUpload> uploadsCopy = new HashMap<>(uploads);
        uploadScrollContent.removeAllViews();
        for(Map.Entry<String, CloudUpload> entry : uploadsCopy.entrySet())
        {
            if(entry.getValue().getDeleted()) continue;
            DirectoryItemBundle bundle = new DirectoryItemBundle(null, entry.getValue());
            IconTreeItemHolder itemHolder = new IconTreeItemHolder(this);
            View view = itemHolder.createNodeView(null, new IconTreeItemHolder.
                    IconTreeItem(R.drawable.cloud_upload, bundle.upload.getPath(), bundle));
            entry.getValue().setAttachment(view);
            uploadScrollContent.addView(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(getClass().getName(), "upload action download");
                    // Until the server assigns a URL, tapping the row only shows a toast.
                    if(bundle.upload.getUrl() != null)
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(bundle.upload.getUrl()));
                        startActivity(browserIntent);
                    }
                    else
                    {
                        DTPToastUtil.dispatch("The URL of this file is not assigned yet",
                                DTPToastUtil.DTPToastTheme.DARK, CloudActivity.this);
                    }
                }
            });

            view.findViewById(R.id.removeCard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(getClass().getName(), "upload action remove");
                    // The row fades out over 300 ms before the delete request starts. The list is
                    // rebuilt only if the server accepts the delete.
                    ViewUtils.applyFadeAnimation(false, view, 300, () ->
                    {
                        new RemoveUploadTask(bundle).execute();
                    }, 0f);
                }
            });
        }
    }

    private class RemoveUploadTask extends AsyncTaskEx<Void, Void, Void>
    {
        private DirectoryItemBundle bundle;
        WsHTTPResponse<Object> response;

        public RemoveUploadTask(DirectoryItemBundle bundle)
        {
            this.bundle = bundle;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            response = shellService.cloudDelete(device.getSerial(), bundle.upload.getUploadId());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(response.isValid())
            {
                if(uploads.containsKey(bundle.upload.getUploadId()))
                {
                    uploads.remove(bundle.upload.getUploadId());
                }
                updateUploadList();
            }
        }
    }

    /**
     * Updates progress on rows already attached to uploads. Example: progress 512 of size 2048
     * gives 0.25, so the bar is set to 25. The int cast truncates, so 33.9 becomes 33. If size or
     * progress is null, the ratio stays 0.
     */
    private void updateOngoingUploads()
    {
        for (CloudUpload upload : uploads.values())
        {
            if(upload.getAttachment() != null)
            {
                View item = (View) upload.getAttachment();
                double progressRatio = 0;
                if(upload.getSize() != null && upload.getProgress() != null)
                {
                    progressRatio = upload.getProgress().doubleValue() / upload.getSize().doubleValue();
                }
                double percent = progressRatio * 100;
                ProgressBar progressBar = item.findViewById(R.id.progressView);
                View progressViewBackground = item.findViewById(R.id.progressViewBackground);
                View iconView = item.findViewById(R.id.iconView);
                // The first progress update swaps the icon for the bar. When the upload is done,
                // the icon comes back.
                if(progressBar.getVisibility() == View.GONE)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    progressViewBackground.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                }
                // The two-argument setProgress(int, boolean) needs API level 24 or higher.
                progressBar.setProgress((int) percent, true);
                if(upload.getDone() != null && upload.getDone())
                {
                    progressBar.setVisibility(View.GONE);
                    progressViewBackground.setVisibility(View.GONE);
                    iconView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Refreshes the user profile and stores it in prefs. onDone is skipped if the activity is
     * finishing.
     */
    private class GetProfileTask extends ProgressAwareTask<Void, Void, Void>
    {
        Runnable onDone;
        WsHTTPResponse<RESTShellUser> response;
        RESTShellUser userInfo;

        public GetProfileTask(Activity activity, ProgressAware progressAware, Runnable onDone)
        {
            super(activity, progressAware);
            this.onDone = onDone;
            setBroadcastingProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            response = shellService.getProfile();
            if (response.isValid()) {
                userInfo = response.getExpectedResponse();
                if (userInfo != null) {
                    prefs.setRESTShellUser(userInfo);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(onDone != null && !isFinishing())
            {
                onDone.run();
            }
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_cloud;
    }

    /**
     * Restarts the events handler after a disconnect. rebootingEventHandler stops overlapping
     * restarts. When online, the profile is refreshed and then the handler is replaced. When
     * offline, the flag is cleared and the check repeats every 2000 ms until the activity is
     * online or finishing. The flag is cleared before posting so the retry is not blocked by its
     * own guard.
     */
    @Override
    public void handlerOnDisconnected() {
        if(isFinishing()) return;
        if(!rebootingEventHandler)
        {
            rebootingEventHandler = true;
            if(APIImpl.getInstance(this, prefs).isOnline()){
                // Refresh the profile, then restart the events handler
                new GetProfileTask(this, null, () -> {
                    if(eventsHandler != null) eventsHandler.closeAndCleanup();
                    eventsHandler = new DeviceEventsHandler();
                    eventsHandler.setListener(CloudActivity.this);
                    eventsHandler.startChecking(CloudActivity.this);
                    rebootingEventHandler = false;
                }).execute();
            }
            else
            {
                rebootingEventHandler = false;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    handlerOnDisconnected();
                }, 2000);
            }
        }
    }
}
