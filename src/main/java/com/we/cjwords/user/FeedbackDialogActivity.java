/*
 * Lets the user send a feedback message with at most one image. Tapping the image opens the system
 * picker. The picked file's path is downsampled and saved by handleImagePath, and the saved path
 * is kept as the only entry in imagePaths. Submitting requires a non-empty message and uploads it,
 * with the saved image if there is one, through FeedbackUploadTask. Success closes the activity,
 * and error code 400 opens the login-conflict dialog. The message has no length limit and no
 * counter.
 */
package com.we.cjwords.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.ApiUrls;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.FeedbackUploadTask;
import com.we.cjwords.util.FileUtils;
import com.we.cjwords.util.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 意见反馈的弹出框的Activity
 */
public class FeedbackDialogActivity extends BaseActivity implements View.OnClickListener {


    private Context context;

    ImageView imageView;
    EditText messageEdit;
    TextView commitButton;

    private String imagePath;


    /**
     * Only index 0 is ever set; the other two entries stay null and submitFeedback skips them.
     */
    private String[] imagePaths = new String[3];

    private ArrayList<String> imagePathList = new ArrayList<String>();
    private FeedbackUploadTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_feedback_dialog);

        imageView = (ImageView) findViewById(R.id.img_feed);
        commitButton = (TextView) findViewById(R.id.btn_commit);
        messageEdit=(EditText) findViewById(R.id.edit_message);
        imageView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_feed:
                pickImage();
                break;
            case R.id.btn_commit:
                submitFeedback();
                break;
        }
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // Request codes 2 and 1 are handled identically in onActivityResult.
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
                // Null data, as from a cancelled picker, leaves the current image unchanged.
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
            // Saved under its file name without the extension, if it has one; a pick that gives
            // no path is ignored.
            if (path == null) {
                return;
            }
            AppPaths.saveBitmap(AppPaths.decodeSampledBitmap(path),
                    path.substring(path.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", ""));

            // A new pick overwrites index 0, so only the most recent image is uploaded.
            imagePath = AppPaths.getLastSavedPath();
            ImageLoader.getInstance().loadImage(this,imagePath,imageView);
            imagePaths[0] = imagePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void submitFeedback() {
        String descStr = messageEdit.getText().toString();
        if (descStr.isEmpty()) {
            showToast("请输入描述信息");
        } else {
            // Cleared on every submit, so repeated attempts after an error don't collect the same
            // path twice.
            imagePathList.clear();
            for (int i = 0; i < imagePaths.length; i++) {
                String path = imagePaths[i];
                // With no image picked, the task receives an empty list along with the message.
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
                        // Code 400 opens the login-conflict dialog, and every other code shows the
                        // generic failure toast.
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
}
