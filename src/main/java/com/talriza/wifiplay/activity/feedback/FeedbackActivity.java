/*
 * Runs the feedback screen, where the user types a message, an optional contact and attaches up to
 * four pictures from the system picker. Each picked image is compressed, recorded in a shared
 * feedback cache and shown as a removable square tile placed before the add-picture tile. Tapping
 * a tile's badge undoes that: it drops the path from the cache, removes the tile and deletes the
 * compressed file. Submitting copies the text fields into the same cache, hands it to the
 * application object for upload and closes the screen. Both counters are rebuilt from the text
 * length or the tile count after every change.
 */
package com.talriza.wifiplay.activity.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media.R;

import com.ImageCompressor;
import com.talriza.wifiplay.activity.MyApp;
import com.talriza.wifiplay.activity.VolumeActivity;
import com.talriza.wifiplay.customview.AddPictureView;
import com.talriza.wifiplay.customview.BadgeImageView;
import com.talriza.wifiplay.utils.FeedbackUtils;
import com.talriza.wifiplay.utils.ScreenUtils;
import com.talriza.wifiplay.utils.FileUtils;
import com.UriUtils;
import com.talriza.wifiplay.utils.StringUtils;
import com.talriza.wifiplay.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class FeedbackActivity extends VolumeActivity implements View.OnClickListener {

    private AppCompatImageView backButton;
    private AppCompatTextView titleText;
    private AppCompatImageView submitButton;
    private AppCompatTextView tipText;
    private AppCompatEditText contentEdit;
    private TextView contentCounter;
    private AppCompatEditText contactEdit;
    private LinearLayout imageLayout;
    private AddPictureView addPictureView;
    private TextView imageCounter;
    private ConstraintLayout addPictureLayout;
    private ConstraintLayout rootLayout;


    /**
     * Tags the picker request so onActivityResult can tell its result apart from others.
     */
    private int pickRequestCode = 100;

    /**
     * Gathers summary, description, contact and the paths of compressed images; tiles add and
     * remove paths as they appear and disappear, and submitFeedback fills in the text fields.
     */
    private FeedbackUtils.FeedbackCacheBean feedbackCache;
    private int maxContentLength = 500;
    private ImageCompressor imageCompressor;
    /**
     * Checked against the tile count in imageLayout, which is its child count minus the
     * add-picture tile.
     */
    private int maxImageCount = 4;
    /**
     * Side length in pixels of every square tile, set once in initViews and reused for each
     * thumbnail added later.
     */
    private float itemSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492894);
        setupStatusBar(Color.parseColor("#fffafafa"), Color.parseColor("#fffafafa"));

        initViews();
        initFeedbackCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the back button, which onClick disables before opening the picker.
        backButton.setEnabled(true);
    }

    private void initViews() {
        rootLayout = findViewById(2131296778);
        titleText = findViewById(R.id.title);
        titleText.setText(getString(2131755182));
        submitButton = findViewById(2131296386);
        submitButton.setVisibility(View.VISIBLE);
        backButton = findViewById(2131296338);
        contentEdit = findViewById(2131296436);
        contactEdit = findViewById(2131296435);
        contentCounter = findViewById(2131296792);
        // Starts the counter at "0/500" in the device locale; the watcher below rewrites it on
        // each edit.
        contentCounter.setText(String.format(Locale.getDefault(),"%d", 0) + "/" + String.format(Locale.getDefault(),"%d", maxContentLength));
        addPictureLayout = findViewById(2131296379);
        tipText = findViewById(2131296789);
        imageCounter = findViewById(2131296796);
        imageCounter.setText(String.format(Locale.getDefault(),"%d", 0) + "/" + String.format(Locale.getDefault(),"%d", maxImageCount));
        addPictureView = findViewById(2131296506);

        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        addPictureView.setOnClickListener(this);

        imageLayout = findViewById(2131296524);
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contentCounter.setText(String.format(Locale.getDefault(),"%d", s.length()) + "/" + String.format(Locale.getDefault(),"%d", maxContentLength));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Splits the width left after 136dp of fixed spacing into four tiles, e.g. 1080px wide at
        // density 3 leaves 1080 - 408 = 672px, so 168px per tile.
        itemSize = (ScreenUtils.getRealScreenWidth(this) - ScreenUtils.dpToPx(this, 112 + 24)) / 4;

        LinearLayout.LayoutParams addPictureViewLp = (LinearLayout.LayoutParams) addPictureView.getLayoutParams();
        addPictureViewLp.width = (int) itemSize;
        addPictureViewLp.height = (int) itemSize;
        addPictureView.setLayoutParams(addPictureViewLp);

        // Row height is one tile plus 82dp of fixed space, e.g. 168 + 246 = 414px at density 3.
        int addPictureLayoutHeight = (int) (itemSize + ScreenUtils.dpToPx(this, 32 + 24 + 26));
        ConstraintLayout.LayoutParams constraintLp = (ConstraintLayout.LayoutParams)addPictureLayout.getLayoutParams();
        constraintLp.height = addPictureLayoutHeight;
        addPictureLayout.setLayoutParams(constraintLp);
    }

    private void initFeedbackCache() {
        this.feedbackCache = new FeedbackUtils.FeedbackCacheBean();
        this.feedbackCache.setSummary("用户反馈");
    }

    /**
     * Built on the first picked image and then reused; output is bounded to 1080x1440 at quality
     * 100.
     */
    private void initImageCompressor() {
        if (this.imageCompressor == null) {
            ImageCompressor.Builder builder = new ImageCompressor.Builder(this.getApplicationContext());
            builder.setMaxWidth(1080);
            builder.setMaxHeight(1440);
            builder.setQuality(100);
            this.imageCompressor = builder.build();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // back button
            case 2131296338: {
                finish();
                break;
            }

            // submit button
            case 2131296386: {
                submitFeedback();
                break;
            }

            // add picture view
            case 2131296506: {
                // The add-picture tile is always the last child, so with four images there are
                // five children and 5 - 1 >= 4 blocks a fifth pick.
                if (imageLayout.getChildCount() - 1 >= maxImageCount) {
                    break;
                }
                // Stays disabled while the picker is open; onResume turns it back on when this
                // screen returns.
                backButton.setEnabled(false);
                if (isVisibleAndFocused()){
                    pickImage();
                }

                break;
            }
        }
    }

    private void submitFeedback() {
        String content = contentEdit.getText().toString();
        // With no content nothing is sent and the screen stays open.
        if (StringUtils.isEmpty(content)) {
            return;
        }

        feedbackCache.setSummary("用户反馈");
        feedbackCache.setDescription(contentEdit.getText().toString());
        feedbackCache.setContact(contactEdit.getText().toString());
        feedbackCache.refreshLocalImage();

        MyApp myApp = (MyApp) this.getApplication();
        // The cache goes to the application object, and the screen finishes right after without
        // waiting for an upload result.
        myApp.uploadImagesThenSubmit(feedbackCache);
        ToastUtils.postToast(this, getString(2131755247));
        finish();
    }

    private void pickImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, pickRequestCode);
        } catch (ActivityNotFoundException e) {
            Log.d("FeedbackActivity", "YoParty can't find Photos app");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results that carry data are handled; the returned URI is resolved to a file
        // path and a null path ends here.
        if (requestCode == pickRequestCode && data != null){
            String imagePath = UriUtils.getRealPathFromUri(this, data.getData());
            Log.d("FeedbackActivity", "onActivityResult imagePath: " + imagePath);
            if (imagePath == null){
                Log.d("FeedbackActivity", "onActivityResult. return. for imagePath is null.");
                return;
            }
            try{
                File file = new File(imagePath);
            }catch (Exception e){
                Log.d("FeedbackActivity", "onActivityResult. return. for create file error.");
                return;
            }
            showSelectedImage(imagePath);
        }
    }

    /**
     * Compresses the picked file, records the compressed copy in the cache, decodes it for display
     * and appends a removable tile, then refreshes the image counter.
     */
    private void showSelectedImage(String imagePath) {
        initImageCompressor();

        File oldf = new File(imagePath);
        File newf = this.imageCompressor.compress(oldf);

        long oldFileLength = oldf.length();
        long newFileLength = newf.length();

        String oldFileSize = FileUtils.formatFileSize(oldf);
        String newFileSize = FileUtils.formatFileSize(newf);

        Log.d("FeedbackActivity", "showSelectedImage oriPath:" + imagePath + " ; newPath:" + newf.getAbsolutePath() +
                " ; oldFileSize:" + oldFileSize + " ; newFileSize:" + newFileSize +
                " ; oldFileLength:" + oldFileLength + " ; newFileLength:" + newFileLength);

        String newPath = newf.getAbsolutePath();
        // The compressed copy, not the picked original, is what gets uploaded and what a badge
        // click later deletes.
        feedbackCache.addLocalImage(newPath);

        Bitmap rawBitmap = BitmapFactory.decodeFile(newPath);
        Matrix matrix1 = getOrientationMatrix(newPath);
        if (matrix1 != null) {
            // Rotation is applied to the in-memory bitmap only, so the tile shows upright while
            // the file on disk keeps its EXIF orientation.
            rawBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix1, true);
            Log.d("FeedbackActivity","showSelectedImage changeImage orientation");
        } else {
            Log.d("FeedbackActivity","showSelectedImage image orientation is correct");
        }


        BadgeImageView badgeView = new BadgeImageView(this);
        badgeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        badgeView.setImageBitmap(rawBitmap);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) itemSize, (int) itemSize);
        lp.setMarginEnd(ScreenUtils.dpToPx(this, 24));
        badgeView.setLayoutParams(lp);
        badgeView.setIconOffsetFromView(ScreenUtils.dpToPx(this, 2));
        badgeView.setLineOffsetFromIcon(ScreenUtils.dpToPx(this, 3));
        badgeView.setLineWidth(4);
        // Reverses each step of this method for this one image, then recounts tiles the same way
        // as below.
        badgeView.setOnBadgeClickListener(new BadgeImageView.OnBadgeClickListener() {
            @Override
            public void onBadgeClick(MotionEvent event) {
                feedbackCache.removeLocalImage(newPath);
                imageLayout.removeView(badgeView);
                FileUtils.deleteFileOrDirectory(newPath);
                imageCounter.setText(String.format(Locale.getDefault(),"%d", imageLayout.getChildCount() - 1) + "/" + String.format(Locale.getDefault(),"%d", maxImageCount));
            }
        });
        // Inserting at childCount - 1 keeps the add-picture tile last, e.g. with two images there
        // are three children and the new tile goes to index 2.
        imageLayout.addView(badgeView, imageLayout.getChildCount() - 1);
        imageCounter.setText(String.format(Locale.getDefault(),"%d", imageLayout.getChildCount() - 1) + "/" + String.format(Locale.getDefault(),"%d", maxImageCount));
    }

    @Nullable
    private Matrix getOrientationMatrix(final String photoPath) {
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                default:
                    return null;
            }
        } catch (IOException e) {
            Log.d("FeedbackActivity", "gainOrientationMatrix err:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return matrix;
    }

    @Override
    public void onConfigurationUpdated(@NonNull Configuration newConfig) {
        contentEdit.setHint(2131755167);
        contactEdit.setHint(2131755156);
        tipText.setText(2131755134);
        titleText.setText(2131755182);

        rootLayout.setLayoutDirection(newConfig.getLayoutDirection());
    }
}
