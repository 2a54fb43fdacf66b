/*
 * Shows a modal for viewing, creating, renaming and deleting the tags of one device, which arrives
 * as a JSON string in the intent. Every server call runs in its own background task: it disables
 * the input and dims the tag area, shows a progress bar, then updates the shared device's local
 * tag list and redraws the tag chips on success, or shows an error. After a create, rename or
 * delete, an UpdateTask reloads the list from the server. Typing refreshes autocomplete
 * suggestions from the local tag store, leaving out tags the device already has. Selecting a chip
 * arms rename mode, so the next submit renames that tag instead of creating one.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.DeviceTag;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.google.android.flexbox.FlexboxLayout;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPAutocompleteTextView;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;
import com.velmetra.bradatia.management.ui.controls.TagView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

public class TagsAlert extends ModalActivity implements TagView.TagViewListener {

    public static final String EXTRA_DEVICE_SERIALIZED = "serialized_device";

    private DTPAutocompleteTextView inputView;
    private SmoothProgressBar progressView;
    private DTPTextView errorView;
    private FlexboxLayout tagsTable;
    private DTPButton buttonDone;
    private View tagsWrapper;

    ArrayAdapter<DeviceTag> tagsAdapter;

    String extraDeviceSerialized;
    RESTShellDevice device;

    boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            extraDeviceSerialized = getIntent().getExtras().getString(EXTRA_DEVICE_SERIALIZED);
            if (!Strings.isNullOrEmpty(extraDeviceSerialized)) {
                // The device is only parsed when the extra is non-empty; otherwise it stays null.
                device = RESTShellDevice.fromJsonString(extraDeviceSerialized, RESTShellDevice.class);
            }
        }
        super.onCreate(savedInstanceState);

        // The drop-down height is given in pixels, and the input view is configured only after
        // super.onCreate returns.
        inputView.setDropDownHeight(380);


        RESTShellUser currentUser = prefs.getRESTShellUser();
        // The modal closes only when the pro flag is explicitly false. A null flag skips the
        // check, so the modal stays open.
        if (currentUser.getProAccount() != null && !currentUser.getProAccount()) {
            Toast.makeText(this, getString(R.string.tags_unpaid), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void updateDimensions() {
        int screenWidth = metricsProvider.getWindowWidth(true);
        int screenHeight = metricsProvider.getWindowHeight(true);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        //dialog width will be adapted to screen width, but there will be static margins left and right
        wmlp.width = screenWidth - getHorizontalPaddings();

        //dialog height is the screen height minus a fixed margin
        wmlp.height = screenHeight - 600;

        // The window is anchored to the top and offset 100 pixels down. For example, a
        // 1920-pixel-high window gives a dialog height of 1920 - 600 = 1320.
        wmlp.y = 100;
        wmlp.gravity = Gravity.TOP;

        getWindow().setAttributes(wmlp);
    }

    @Override
    protected void prepareViews() {
        buttonDone = findViewById(R.id.buttonDone);
        progressView = findViewById(R.id.progressView);
        inputView = findViewById(R.id.inputView);
        errorView = findViewById(R.id.errorView);
        tagsWrapper = findViewById(R.id.tagsWrapper);
        tagsTable = findViewById(R.id.tagsTable);

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit hides any earlier error and rebuilds the suggestion list for the new
                // text.
                errorView.setVisibility(View.INVISIBLE);
                prepareTagSuggestions();
            }
        });

        inputView.setOnEditorActionListener((v, actionId, event) -> {
            // Reacts only to the key-down of an unspecified editor action, such as Enter from a
            // key event. Passing null makes addTagAction use the typed text and any tag currently
            // selected for renaming. Returning false lets the default handling continue.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                addTagAction(null);
            }
            return false;
        });

        buttonDone.setText(getString(R.string.term_tags_done));
        buttonDone.setColorVariant(DTPButton.ButtonColorVariant.GREY_REBOOT);
        buttonDone.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
        buttonDone.setTextSizeDP(15);
        buttonDone.setOnClickListener(v -> finish());

        // Draws chips from the tags that came with the intent first, then the task started below
        // reloads them from the server.
        updateTagViews();

        new UpdateTask(this, null).execute();
    }

    private void updateTagViews() {
        // Chips are rebuilt from scratch on every call. Clearing tagViews keeps the deselect loop
        // in onSelected limited to the chips currently shown.
        tagViews.clear();
        tagsTable.removeAllViews();
        if (device.getTags() != null && device.getTags().size() > 0) {
            tagsWrapper.setVisibility(View.VISIBLE);
            for (DeviceTag tag : device.getTags()) {
                TagView tagView = new TagView(this);
                tagView.setDeviceTag(tag);
                tagView.setListener(this);
                tagViews.add(tagView);

                tagsTable.addView(tagView);
            }
        } else {
            tagsWrapper.setVisibility(View.GONE);
        }
    }

    private void setLoading(boolean loading) {
        // Ignored while the activity is finishing, so late task callbacks do not touch the views.
        // While loading, the tag area is drawn at half opacity.
        if (isFinishing()) {
            return;
        }
        this.loading = loading;
        inputView.setEnabled(!loading);
        tagsTable.setEnabled(!loading);
        tagsTable.setAlpha(loading ? .5f : 1f);
    }

    /**
     * Fetches the device's full tag list and, on success, replaces the local list with it. A
     * failure shows the generic rename error string.
     */
    private class UpdateTask extends ProgressAwareTask<Void, Void, Void> {

        WsHTTPResponse<List<DeviceTag>> response;

        public UpdateTask(Activity modalActivity, ProgressAware callback) {
            super(modalActivity, callback);
            setBroadcastingProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setLoading(true);
            errorView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. The response is only read later, in onPostExecute.
            response = shellService.tagCallGet(device.getUrl());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressView.setVisibility(View.INVISIBLE);
            setLoading(false);

            if (response.ok()) {
                device.setTags(response.getExpectedResponse());
                updateTagViews();
            } else {
                errorView.setText(getString(R.string.term_rename_error));
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Renames toEdit by its uid when it is set; otherwise it creates a new tag with the given
     * name.
     */
    private class AddEditTask extends ProgressAwareTask<Void, Void, Void> {

        WsHTTPResponse<DeviceTag> response;
        String name;
        DeviceTag toEdit;

        public AddEditTask(Activity modalActivity, ProgressAware callback, String name, DeviceTag toEdit) {
            super(modalActivity, callback);
            setBroadcastingProgress(true);
            this.toEdit = toEdit;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setLoading(true);
            errorView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (toEdit != null) {
                response = shellService.tagCallRename(device.getUrl(), toEdit.getUid(), name);
            } else {
                response = shellService.tagCallCreate(device.getUrl(), name);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressView.setVisibility(View.INVISIBLE);
            setLoading(false);

            if (response.ok()) {
                if (toEdit != null) {
                    if (device.getTags() != null) {
                        // The old tag is removed by equality and the server's copy is appended, so
                        // a renamed chip moves to the end until the refresh below. If the local
                        // list is null, nothing changes locally and only the refresh updates it.
                        device.getTags().remove(toEdit);
                        device.getTags().add(response.getExpectedResponse());
                    }
                } else {
                    if (device.getTags() != null) {
                        device.getTags().add(response.getExpectedResponse());
                    }
                }
                // Suggestions are recomputed so the added tag drops out of them. Clearing the
                // input then fires the text watcher, which recomputes them again for the empty
                // text.
                prepareTagSuggestions();
                updateTagViews();
                inputView.setText(null);

                // Re-syncs with the server after the local change.
                new UpdateTask(TagsAlert.this, null).execute();

            } else {
                // Unlike the other tasks, this one shows the server's own error message.
                errorView.setText(response.getError().getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the tag chosen for renaming; null means the next submission creates a new tag.
     */
    DeviceTag editedTag;

    List<TagView> tagViews = new ArrayList<>();

    @Override
    public void onSelected(DeviceTag tag, TagView view) {
        editedTag = tag;
        // Setting the text also fires the text watcher, so suggestions are refreshed for the
        // selected tag's name.
        inputView.setText(tag.getName());
        for (TagView v : tagViews) {
            v.setSelected(false);
        }
        view.setSelected(true);
    }

    @Override
    public void onDelete(DeviceTag tag, TagView view) {
        // The delete starts at once, with no confirmation step.
        new DeleteTask(this, null, tag).execute();
    }

    void addTagAction(String name) {

        // A non-null name comes from a picked suggestion, so rename mode is dropped and that pick
        // always creates. For example, select chip "Lab", type "Lab2" and press Enter: the task
        // renames "Lab" to "Lab2".
        if (name != null) {
            editedTag = null;
        }

        AddEditTask task = new AddEditTask(TagsAlert.this, null, name == null ? inputView.getText().toString() : name, editedTag);
        task.execute();
        // The task has already captured the tag in its constructor, so clearing the field here
        // does not affect it. It only stops the next submit from renaming again.
        editedTag = null;
    }

    private class DeleteTask extends ProgressAwareTask<Void, Void, Void> {

        WsHTTPResponse<DeviceTag> response;
        DeviceTag tag;

        public DeleteTask(Activity modalActivity, ProgressAware callback, DeviceTag tag) {
            super(modalActivity, callback);
            this.tag = tag;
            setBroadcastingProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setLoading(true);
            errorView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = shellService.tagCallDelete(device.getUrl(), tag.getUid());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressView.setVisibility(View.INVISIBLE);
            setLoading(false);

            if (response.ok()) {
                if (device.getTags() != null) {
                    // Chips are not redrawn here; they change only once the UpdateTask below
                    // succeeds. Refreshing the suggestions lets the deleted tag be offered again.
                    device.getTags().remove(tag);
                }
                prepareTagSuggestions();
                new UpdateTask(TagsAlert.this, null).execute();
            } else {
                errorView.setText(getString(R.string.term_rename_error));
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }


    private void prepareTagSuggestions() {
        String prefix = inputView.getText().toString();
        // Searches the local tag store with the current input text. Tags already on the device are
        // then removed by equality.
        List<DeviceTag> found = dao.getDeviceTagDAO().search(prefix);
        if (device.getTags() != null) {
            found.removeAll(device.getTags());
        }

        // The adapter and its click listener are created once; later calls only swap the adapter's
        // contents.
        if (tagsAdapter == null) {
            tagsAdapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, found);
            inputView.setAdapter(tagsAdapter);

            inputView.setOnItemClickListener((parent, view, position, id) -> {
                // Guards against positions outside the adapter's current contents.
                if (position >= 0 && position < tagsAdapter.getCount()) {
                    addTagAction(tagsAdapter.getItem(position).getName());
                    inputView.setText(null);
                }
            });

        } else {
            tagsAdapter.clear();
            tagsAdapter.addAll(found);
            tagsAdapter.notifyDataSetChanged();
        }

        // The drop-down is opened only when at least one suggestion remains.
        if (!tagsAdapter.isEmpty()) {
            inputView.showDropDown();
        }

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.alert_tags;
    }

    @Override
    protected String getGAPageName() {
        return "TagsModal";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_tags_modal_page";
    }

}
