/*
 * Collects a feedback message of up to 300 characters and up to three optional images, then
 * uploads them with FeedbackUploadTask. Clicking an image slot records that slot in
 * pendingImageName and opens the system picker. onActivityResult turns the picked URI into a file
 * path, and handleImagePath saves a downsampled copy and stores its path in that slot.
 * submitFeedback later gathers the filled slots and sends them with the message. A text watcher
 * trims input that goes past the limit and keeps the counter up to date. A successful upload
 * closes the screen, and error code 400 opens the login-conflict dialog.
 */
package com.we.cjwords.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.ApiUrls;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.FeedbackUploadTask;
import com.we.cjwords.util.FileUtils;
import com.we.cjwords.util.ImageLoader;
import com.we.cjwords.util.PreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 反馈界面的Activity
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    private TextView countView,titleView;
    private EditText messageEdit;
    private RelativeLayout commitLayout;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;


    /**
     * Paths of the saved copies for the three slots; each stays null until its slot gets an image.
     */
    private String image1Path;
    private String image2Path;
    private String image3Path;


    /**
     * Names the slot that the next picked image fills; onClick sets it before pickImage and
     * handleImagePath reads it. It keeps its value after the pick, so it always names the last
     * slot clicked.
     */
    private String pendingImageName = "";
    /**
     * Rebuilt in slot order from image1Path to image3Path after every successful save, and read by
     * submitFeedback.
     */
    private String[] imagePaths = new String[3];

    private ArrayList<String> imagePathList = new ArrayList<String>();
    private FeedbackUploadTask uploadTask;

    private int imageIndex = -1;

    private Context context;
    private Toast toast;
    
    /**
     * Holds the CharSequence passed to beforeTextChanged; afterTextChanged reads its length for
     * both the limit check and the counter.
     */
    private CharSequence enteredText;
    
    private int selectionStart;
    private int selectionEnd;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        context = this;
        PreferenceHelper.getString(context, "userid", "");

        this.initView();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
    }




    private void initView(){
        findViewById(R.id.relyout_return).setOnClickListener(this);
        countView = (TextView) findViewById(R.id.tv_number);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setText(getString(R.string.feedback));
        titleView.setVisibility(View.VISIBLE);
        messageEdit = (EditText) findViewById(R.id.edit_message);
        messageEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
            {
                enteredText = s;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The cursor position is captured before any trimming so that it can be put back
                // after setText.
                selectionStart = messageEdit.getSelectionStart();
                selectionEnd = messageEdit.getSelectionEnd();
                if (enteredText.length() > 300)
                {
                    showToast("最多只能输入300字");
                    // Deletes from the character just before the cursor up to the selection end.
                    // With the cursor at 301 and no selection, this removes the single character
                    // at index 300.
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    // setText moves the cursor, so the saved position is applied again on the next
                    // line.
                    messageEdit.setText(s);
                    messageEdit.setSelection(tempSelection);
                }
                else
                {
                    // The counter shows the length out of 300; for example, 42 characters give
                    // "42/300".
                    countView.setText(enteredText.length()+"/300");
                }
            }
        });
        commitLayout = (RelativeLayout) findViewById(R.id.relayout_commit);
        commitLayout.setOnClickListener(this);


        imageView1 = (ImageView) findViewById(R.id.img_feed1);
        imageView1.setOnClickListener(this);
        imageView2 = (ImageView) findViewById(R.id.img_feed2);
        imageView2.setOnClickListener(this);
        imageView3 = (ImageView) findViewById(R.id.img_feed3);
        imageView3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_feed1:
                pendingImageName = "one.jpg";
                pickImage();
                break;
            case R.id.img_feed2:
                pendingImageName = "two.jpg";
                pickImage();
                break;
            case R.id.img_feed3:
                pendingImageName = "three.jpg";
                pickImage();
                break;
            case R.id.relayout_commit:
                submitFeedback();
                break;
            case R.id.relyout_return:
                finish();
                break;
        }
    }

    /**
     * Refuses an empty message. Otherwise it builds the list of filled image paths and starts the
     * upload task with the message and those paths.
     */
    private void submitFeedback() {
        String descStr = messageEdit.getText().toString();
        if (descStr.isEmpty()) {
            showToast("请输入描述信息");
        } else {
            // The list is a field reused on every submit, so without clearing it a second attempt
            // would send each image twice.
            imagePathList.clear();
            for (int i = 0; i < imagePaths.length; i++) {
                String path = imagePaths[i];
                // Skips slots that were never filled, so if only slot 2 holds an image the list
                // contains just that one path.
                if (!"".equals(path) && path!=null) {
                    imagePathList.add(path);
                }
            }

            try {
                uploadTask = new FeedbackUploadTask(context, ApiUrls.FEEDBACK_URL, descStr, imagePathList);
                uploadTask.setListener(new FeedbackUploadTask.UploadListener() {
                    @Override
                    public void onSuccess() {
                        showToast("上传成功");
                        finish();
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Code 400 is treated as a login conflict rather than an ordinary upload
                        // failure.
                        if (errorCode == 400) {
                            showLoginConflictDialog(400);
                        } else {
                            showToast("上传失败");
                        }
                    }
                });
                uploadTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
                showToast("上传失败");
            }
        }
    }



    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // API 19 and above use request code 2 and older versions use 1; onActivityResult handles
        // both codes the same way.
        if (Build.VERSION.SDK_INT >= 19) {
            startActivityForResult(intent, 2);
        } else {
            startActivityForResult(intent, 1);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // A cancelled pick gives null data and is ignored; resultCode is not checked.
                if (data != null) {
                    Uri uri = data.getData();
                    String path = FileUtils.getFilePath(context, uri);
                    handleImagePath(path);
                }
                break;
            case 2:
                if (data != null) {
                    Uri uri = data.getData();
                    String path = FileUtils.getFilePath(context, uri);
                    handleImagePath(path);
                }
                break;
        }
    }

    private void handleImagePath(String path) {
        try {
            // The picked image is downsampled and saved under its file name without the extension;
            // for example, "/sdcard/DCIM/IMG_01.jpg" gives "IMG_01" and "/sdcard/IMG_02" gives
            // "IMG_02". A pick that gives no path is ignored.
            if (path == null) {
                return;
            }
            AppPaths.saveBitmap(AppPaths.decodeSampledBitmap(path),
                    path.substring(path.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", ""));

            // The path of the saved copy is read back from AppPaths after saveBitmap, stored in
            // the slot named by pendingImageName and shown in that slot's view. If the name
            // matches no slot, nothing changes.
            if (pendingImageName.equals("one.jpg")) {
                image1Path = AppPaths.getLastSavedPath();
                ImageLoader.getInstance().loadImage(this,image1Path,imageView1);
            } else if (pendingImageName.equals("two.jpg")) {
                image2Path = AppPaths.getLastSavedPath();
                ImageLoader.getInstance().loadImage(this,image2Path,imageView2);
            } else if (pendingImageName.equals("three.jpg")) {
                image3Path = AppPaths.getLastSavedPath();
                ImageLoader.getInstance().loadImage(this,image3Path,imageView3);
            }
            // All three slots are copied every time, so a pick for slot 2 leaves slots 1 and 3 as
            // they were.
            imagePaths[0] = image1Path;
            imagePaths[1] = image2Path;
            imagePaths[2] = image3Path;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any toast still showing, so quick repeated messages replace each other instead of
     * queuing. runOnUiThread lets upload callbacks that run on another thread call this safely.
     */
    @Override
    public void showToast(final String message) {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        } });
    }
}
