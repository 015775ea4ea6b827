/*
 * Collects an event post (name, school, phone, introduction, gender and one to four cropped
 * pictures) and uploads it as one multipart POST. Tapping the grid's "add" tile offers the gallery
 * or the camera; the picked or shot image goes to an external crop activity, whose output file is
 * stored in `file`, and reloadGridview puts that file into the grid. file_list holds the picture
 * files, with a placeholder File whose path is "add" at the end while fewer than four pictures
 * exist, and picture_num counts the real pictures; the inner adapter reads both directly. uri and
 * file are written to the saved instance state and read back in onCreate.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.crop.CropOption;
import com.raldedex.nightcat.crop.CropOptionAdapter;
import com.raldedex.nightcat.util.DeviceUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.MultipartRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateEventPostActivity extends Activity {

    // requestQueue
    private RequestQueue mQueue;

    // loading dialog
    private LoadingDialog loadingDialog;

    // width of the display
    private int width;

    /**
     * Each of these four fields gets a 30-character limit in registerID and must be non-empty
     * before create_event_post sends anything.
     */
    private EditText et_username, et_school, et_phone, et_introduction;
    /**
     * Female is checked at start; the request sends "F" when rb_female is checked and "M"
     * otherwise.
     */
    private RadioButton rb_female, rb_male;

    // gridview
    private GridView gv_picture;
    private CreateBlackboardGridviewAdapter adapter;
    /**
     * Picture files in display order, plus the "add" placeholder as the last entry while
     * picture_num is below 4; the grid adapter counts and draws this list.
     */
    private ArrayList<File> file_list = new ArrayList<File>();
    /**
     * Raised by one after each successful crop and lowered by one in removePicture; zero blocks
     * submission.
     */
    private int picture_num = 0; // limit the picture to 4 pictures

    /**
     * Crop output file, assigned as a side effect of getTempFile and appended to the grid by
     * reloadGridview.
     */
    private File file;
    /**
     * Source image for cropping: the camera's output file or the gallery pick. After a successful
     * crop, the file at this uri's path is deleted.
     */
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event_post);
        registerID();
        // Restores the pending source uri and crop file when the activity is recreated, so
        // onActivityResult can still find them.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable("uri");
            file = (File) savedInstanceState.getSerializable("file");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the camera or crop app may outlive this screen: keep where their pictures are
        outState.putParcelable("uri", uri);
        outState.putSerializable("file", file);
    }

    /**
     * Initialize java variable
     */
    public void registerID() {
        // request
        mQueue = Volley.newRequestQueue(this);

        // Screen width in pixels; thumbnails are decoded at a quarter of it.
        width = ViewUtil.screenSize(this).widthPixels;
        loadingDialog = new LoadingDialog(this);

        // One filter array shared by all four text fields, capping each at 30 characters.
        InputFilter[] filters = {new InputFilter.LengthFilter(30)};

        et_username = (EditText) findViewById(R.id.et_username);
        et_username.setFilters(filters);
        et_school = (EditText) findViewById(R.id.et_school);
        et_school.setFilters(filters);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_phone.setFilters(filters);
        et_introduction = (EditText) findViewById(R.id.et_introduction);
        et_introduction.setFilters(filters);
        rb_female = (RadioButton) findViewById(R.id.rb_female);
        rb_female.setChecked(true);
        rb_male = (RadioButton) findViewById(R.id.rb_male);

        gv_picture = (GridView) findViewById(R.id.gv_picture);
        adapter = new CreateBlackboardGridviewAdapter(this);
        gv_picture.setAdapter(adapter);
        gv_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (file_list.size() != 0) {
                    // Only the "add" tile opens the picker; tapping an existing picture does
                    // nothing.
                    if (file_list.get(position).getPath().equals("add")) {
                        // which means user wants to add picture
                        final String[] items = ResourceUtil.get_str_array(R.array.get_picture_method);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(CreateEventPostActivity.this);
                        dialog.setTitle(ResourceUtil.get_str(R.string.please_select_method));
                        dialog.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 of the method array opens the gallery and index 1 opens
                                // the camera.
                                switch (which) {
                                    case 0:
                                        // from gallery
                                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(i, REQUEST_CODE_FROM_GALLERY);
                                        break;
                                    case 1:
                                        // take photo
                                        try {
                                            Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // A timestamp-based name in the NightCat folder of
                                            // external storage. This local `file` shadows the
                                            // field, so only the uri field is changed here.
                                            String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
                                            File file = new File(Environment.getExternalStorageDirectory() + "/NightCat", filename);
                                            // Kept in the field because the
                                            // REQUEST_CODE_TAKE_PHOTO branch of onActivityResult
                                            // crops this uri and does not read the result intent.
                                            uri = Uri.fromFile(file);
                                            intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            startActivityForResult(intent_camera, REQUEST_CODE_TAKE_PHOTO);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });

        // set add photo
        File f = new File("add");
        file_list.add(f);
    }

    public void create_event_post(View v) {
        // Sends only when all four text fields are non-empty and at least one picture has been
        // cropped; otherwise the else branch shows a notice.
        if (!(StringUtil.is_et_empty(et_username) || StringUtil.is_et_empty(et_school) || StringUtil.is_et_empty(et_phone) || StringUtil.is_et_empty(et_introduction) || picture_num == 0)) {
            loadingDialog.show();

            ArrayList<File> copy_file = new ArrayList<File>();

            // Works on a copy so that dropping the placeholder does not change the list the grid
            // is showing.
            copy_file = (ArrayList<File>) file_list.clone();
            // With four pictures there is no placeholder; otherwise the last entry is "add". For
            // example [p1, p2, add] becomes [p1, p2].
            if (picture_num != 4) {
                copy_file.remove(copy_file.size() - 1);
            }

            Map<String, String> map = new HashMap<String, String>();
            map.put("userID", SharedPreferencesUtil.getUserID());
            // Username, school and introduction go through StringUtil's encoding, while the phone
            // number is sent as typed.
            map.put("username", StringUtil.get_tv_encode_text(et_username));
            map.put("school", StringUtil.get_tv_encode_text(et_school));
            map.put("phone", et_phone.getText().toString());
            map.put("introduction", StringUtil.get_tv_encode_text(et_introduction));
            if (rb_female.isChecked()) {
                map.put("gender", "F");
            } else {
                map.put("gender", "M");
            }

            String link = StringUtil.server() + "/api/Event/createEventPost";
            // On a network or server error the dialog closes and a connection-failure dialog
            // appears; the form and pictures stay for another try.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    new ConnectionFailDialog(CreateEventPostActivity.this).show();
                }
            };
            // Any successful response closes the screen; the body is not examined.
            Response.Listener responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    finish();
                }
            };
            // Sends the pictures as a File array together with the form map, as one POST request.
            MultipartRequest request = new MultipartRequest(this, Request.Method.POST, link, errorListener, responseListener, copy_file.toArray(new File[copy_file.size()]), map, true) {
            };
            request.setTag(this);
            mQueue.add(request);
        } else {
            // which means the user can't send the request
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // A fixed message with a single button that only closes the dialog.
            dialog.setMessage("\n请输入所有资料然后重试。\n");
            dialog.setCancelable(false);
            dialog.setNegativeButton("确定", null);
            dialog.show();
        }
    }

    /**
     * Refresh the page, set gridview.
     */
    public void reloadGridview() {
        // Precondition: the last entry is the "add" placeholder, which holds because a crop can
        // only start from that tile. It is replaced by the new crop file; for example, when
        // picture_num goes from 3 to 4, [a, b, c, add] becomes [a, b, c, new] with no placeholder.
        file_list.remove(file_list.size() - 1);
        file_list.add(file);
        if (picture_num != 4) {
            File f = new File("add");
            file_list.add(f);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Remove a picture from the grid.
     */
    public void removePicture(int index) {
        // The index comes from the delete icon's tag. A placeholder is added back only when the
        // count drops from 4 to 3, because at lower counts it is still at the end of the list.
        file_list.remove(index);
        picture_num -= 1;
        if (picture_num == 3) {
            File f = new File("add");
            file_list.add(f);
        }
        adapter.notifyDataSetChanged();
    }

    // request codes
    private final int REQUEST_CODE_CROP = 9874;
    private final int REQUEST_CODE_TAKE_PHOTO = 8563;
    private final int REQUEST_CODE_FROM_GALLERY = 8564;

    /**
     * Crop.
     */
    public void doCrop(Uri uri) {
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

        // An implicit crop action; the package manager query below decides whether one handler is
        // started directly, a chooser is shown, or, with no handler, nothing happens and no
        // picture is added.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        int size = list.size();
        if (size != 0) {
            // These extras ask for a JPEG written to a new temporary file, not for bitmap data in
            // the result.
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("aspectX", 640);
            intent.putExtra("aspectY", 640);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("circleCrop", false);
            // getTempUri also sets the `file` field, which reloadGridview later appends once the
            // crop succeeds.
            intent.putExtra("output", getTempUri());
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("return-data", false);
            // With exactly one crop handler, it is launched directly and no choice is offered.
            if (size == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                startActivityForResult(i, REQUEST_CODE_CROP);
            } else {
                // With several handlers, each becomes a CropOption carrying its label, its icon
                // and an explicit copy of the crop intent.
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();
                    co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent = new Intent(intent);
                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }

                // A previously chosen handler index, stored as a string, is reused only while it
                // is still in range. For example, a stored "2" with two handlers falls through to
                // the chooser.
                String cropIndex = SharedPreferencesUtil.getCropIndex();
                if (cropIndex != null && Integer.parseInt(cropIndex) < cropOptions.size()) {
                    startActivityForResult(cropOptions.get(Integer.parseInt(cropIndex)).appIntent, REQUEST_CODE_CROP);
                } else {
                    CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_crop_tool));
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Remembers the choice so later crops skip this dialog.
                            SharedPreferencesUtil.setCropIndex(item + "");
                            startActivityForResult(cropOptions.get(item).appIntent, REQUEST_CODE_CROP);
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // no crop tool chosen: the picture is not added, the form stays
                        }
                    });
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Returns null when DeviceUtil reports no SD card. Otherwise it creates an empty
     * timestamp-named file, stores it in the `file` field and returns it; an IOException is only
     * printed, and the file is still returned.
     */
    private File getTempFile() {
        File file = null;
        if (DeviceUtil.hasSDCard()) {
            String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
            this.file = new File(Environment.getExternalStorageDirectory() + "/NightCat", filename);
            try {
                this.file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = this.file;
        }
        return file;
    }

    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // only handle successful results
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CROP) {
                // The count is raised before reloadGridview because that method reads it to decide
                // whether to keep an "add" tile.
                picture_num += 1;
                File f = new File(uri.getPath());
                f.delete();
                try {
                    reloadGridview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CODE_FROM_GALLERY) {
                // The gallery returns the chosen image's uri in the result intent; it replaces the
                // field and goes straight to cropping.
                uri = Uri.parse(data.getData().toString());
                doCrop(uri);
            } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                // The camera wrote its photo to the uri set when it was launched.
                doCrop(uri);
            }
        }
    }

    /**
     * Binds file_list to the grid, reading it and picture_num from the outer activity, so every
     * change to them must be followed by notifyDataSetChanged.
     */
    public class CreateBlackboardGridviewAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CreateBlackboardGridviewAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return file_list.size();
        }

        @Override
        public Object getItem(int position) {
            return file_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item returns id 0; positions, not ids, identify pictures here.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_deletable_user_post, parent, false);
            }
            // The holder is cached in the view's tag, so recycled views skip the view lookups and
            // the listener setup.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.iv_picture = (ImageView) convertView.findViewById(R.id.iv_picture);
                holder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
                // The listener is attached once per view and reads the position from the tag when
                // clicked, because a recycled view may now show a different position.
                holder.iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // get the position from the view
                        int index = Integer.parseInt(view.getTag().toString());
                        removePicture(index);
                    }
                });
                convertView.setTag(holder);
            }
            File tempFile = file_list.get(position);
            if (tempFile.getPath().equals("add")) {
                holder.iv_picture.setImageResource(R.drawable.add_picture);
                holder.iv_delete.setVisibility(View.GONE);
            } else {
                if (position == 0 && picture_num == 0) {
                    // the first picture can't be deleted while no picture has been added
                    holder.iv_delete.setVisibility(View.GONE);
                } else {
                    holder.iv_delete.setVisibility(View.VISIBLE);
                }
                // set display size
                try {
                    // Decodes a sampled bitmap sized to a quarter of the screen width. If the file
                    // is missing, the exception is printed and the view keeps whatever bitmap it
                    // already held.
                    Bitmap bm = ViewUtil.decodeSampledBitmapFromResourceMemOpt(getContentResolver().openInputStream(Uri.fromFile(tempFile)), width / 4, width / 4);
                    holder.iv_picture.setImageBitmap(bm);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Refreshed on every bind so the delete listener removes the entry this view currently
            // shows.
            holder.iv_delete.setTag(position);
            return convertView;
        }

        private class ViewHolder {
            ImageView iv_picture;
            ImageView iv_delete;
        }
    }

    /**
     * Closes the form without confirmation; entered data and pictures are discarded.
     */
    public void back(View v) {
        finish();
    }

}
