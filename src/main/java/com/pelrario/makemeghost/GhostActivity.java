/*
 * Hosts the ghost photo editor. It reads an image path from the launching intent and waits for the
 * photo view's first layout. It then decodes and scales the image to that view and runs face
 * detection on a background task. Detection turns the first face's landmarks into view-space
 * rectangles for mouth, cheeks, eyes, nose, ear rings and hair, and stores them in per-feature
 * lists with the face angle. The update methods read those lists to fit stickers over the face, or
 * centre a sticker when no face was found. Tap, delete and save handlers manage sticker selection
 * on the shared photo view.
 */
package com.pelrario.makemeghost;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.dexati.adclient.AdClient;
import com.dexati.face.algorithm.Effect;
import com.dexati.face.algorithm.Feature;
import com.pelrario.makemeghost.stickerselectionfragment.StickerPagerAdapter;
import com.pelrario.makemeghost.stickerselectionfragment.StickerSelectionFragment;
import com.pelrario.makemeghost.stickerselectionfragment.model.CheekStickers;
import com.pelrario.makemeghost.stickerselectionfragment.model.EyeStyles;
import com.pelrario.makemeghost.stickerselectionfragment.model.MouthStickers;
import com.pelrario.makemeghost.stickerselectionfragment.model.NoseStickers;
import com.pelrario.makemeghost.stickerselectionfragment.model.StickerCategory;
import com.pelrario.makemeghost.stickerselectionfragment.model.StickerItem;
import com.pelrario.makemeghost.stickerselectionfragment.sticker.BitmapSticker;
import com.pelrario.makemeghost.stickerselectionfragment.sticker.SelectableSticker;
import com.pelrario.makemeghost.stickerselectionfragment.sticker.StickerEvents;
import com.pelrario.makemeghost.stickerselectionfragment.sticker.StickerTransform;
import com.pelrario.makemeghost.stickerselectionfragment.view.GhostPhotoView;
import com.pelrario.makemeghost.util.BitmapLoader;
import com.pelrario.makemeghost.util.BitmapScaler;
import com.pelrario.makemeghost.util.SaveImageTask;
import com.pelrario.makemeghost.util.StickerCatalog;
import com.vendor.lib.core.ResourceManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * Serves as both the photo view's tap listener and the sticker pager's selection listener, so all
 * sticker placement, selection and deletion for this screen runs through this instance and its
 * photoView field.
 */
public class GhostActivity extends AppCompatActivity implements GhostPhotoView.OnPhotoTapListener, StickerSelectionFragment.StickerSelectionListener {

    private static final String TAG = GhostActivity.class.getSimpleName();
    /**
     * Per-feature rectangles in view coordinates, filled by the detection task. These three are
     * static, so they are shared across activity instances and outlive any one of them. Each
     * detection run clears them before refilling and adds at most one rectangle per list, because
     * only the first detected face is used.
     */
    public static ArrayList<RectF> eyeRects = new ArrayList<>();
    public static ArrayList<RectF> cheekRects = new ArrayList<>();
    public static ArrayList<RectF> mouthRects = new ArrayList<>();
    private String imagePath;
    private Bitmap photoBitmap;
    private GhostPhotoView photoView;
    private BitmapSticker eyeSticker;
    private BitmapSticker cheekSticker;
    private BitmapSticker mouthSticker;
    private BitmapSticker topHairSticker;
    private BitmapSticker longHairSticker;
    private BitmapSticker earRingSticker;
    private BitmapSticker noseSticker;
    /**
     * Landmark points of the first detected face, set by the detection task and indexed at fixed
     * positions up to 80, so the detector must return at least 81 points or the indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    private PointF[] landmarks;
    /**
     * Photo view size, captured once at the first global layout. The detection task uses it to
     * centre bitmap coordinates in the view, and the update methods use it as the fallback centre
     * when isCentre is true.
     */
    private int viewWidth;
    private int viewHeight;
     /*
      * Top hair rectangle
      */
    private ArrayList<RectF> topHairRects = new ArrayList<>();
    /*
     * Long hair rectangle
     */
    private ArrayList<RectF> longHairRects = new ArrayList<>();

    private ArrayList<RectF> spareRects = new ArrayList<>();

    private ArrayList<RectF> sideHairRects = new ArrayList<>();

    /*
     * Facial angle
     */
    private ArrayList<Float> faceAngles = new ArrayList<>();

    /*
     * Rectangle around the whole face outline
     */
    private ArrayList<RectF> faceOutlineRects = new ArrayList<>();

    /*
     * Earring rectangle
     */
    private ArrayList<RectF> earRingRects = new ArrayList<>();

    /*
     * Nose rect
     */
    private ArrayList<RectF> noseRects = new ArrayList<>();
    /**
     * Tab titles, one tab per entry of the CRAZY_HAIR_TYPE string array.
     */
    private String hairTypes[];
    /**
     * Resource ID of the current hair sticker. Short and long hair share this field, so either
     * update method calls removeStickersByResId with the previous hair ID, whichever kind of hair
     * set it.
     */
    private int hairResId;
    private int hairResId2;
    /**
     * Current resource ID per feature. Each update method passes the old value to
     * removeStickersByResId before replacing it, so the defaults set in onCreate are what the
     * first update call removes.
     */
    private int earRingResId;
    private int mouthResId;
    private int cheekResId;
    private int eyeResId;
    private int noseResId;
    /**
     * True when the photo should be loaded from imagePath. When false, the layout callback loads
     * nothing, photoBitmap stays null and saveImage shows the unable_to_save toast.
     */
    private boolean isGallery;
    private ResourceManager adManager;

    /**
     * Sets up, in order, the toolbar, the intent-driven defaults, the deferred photo load and the
     * tab pager. The photo work waits for layout, so the tab and pager setup below runs before any
     * image is decoded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Tab titles and default sticker IDs are set only inside this branch. The tab loop further
        // down iterates hairTypes, so it depends on this branch having run.
        Intent intent = getIntent();
        if (intent != null) {

            //resource of hairs type
            hairTypes = getResources().getStringArray(R.array.CRAZY_HAIR_TYPE);

            //default sticker resource IDs
            hairResId = R.drawable.indian_ghost_hair_1;
            hairResId2 = R.drawable.indian_ghost_hair_2;
            earRingResId = R.drawable.e_ring_001;
            mouthResId = R.drawable.z_mouth_001;
            cheekResId = R.drawable.z_bite_wound_001;
            eyeResId = R.drawable.z_eye_001;
            noseResId = R.drawable.nose_01;

            imagePath = intent.getStringExtra("imgPath");
            // A missing isGallery extra counts as true, so a caller that passes only imgPath gets
            // the gallery loading path.
            isGallery = intent.getBooleanExtra("isGallery", true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setHomeButtonEnabled(true);

        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.loading_image));
        pDialog.setCancelable(false);

        // The ad resource manager singleton is kept in a field so that onDestroy can stop and
        // clear it.
        adManager = ResourceManager.getInstance();

        photoView = findViewById(R.id.photoView);
        photoView.setOnTapListener(this);

        // Width and height are still 0 during onCreate, so sizing, decoding and detection wait for
        // the photo view's first global layout pass.
        ViewTreeObserver vto = photoView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removing the listener first makes this block run only once; otherwise every
                // later layout pass would reload the photo and start detection again.
                photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                viewWidth = photoView.getWidth();
                viewHeight = photoView.getHeight();

                if (isGallery) {
                    try {
                        // Decodes the file with the view size as the target. A null result or any
                        // exception shows the not_supported_file toast and finishes the activity,
                        // so detection is never started for a failed load.
                        photoBitmap = BitmapLoader.load(imagePath, photoView.getWidth(), photoView.getHeight());
                        if (photoBitmap != null) {
                            // Fits the decoded bitmap into the view. The detection task centres
                            // this scaled bitmap with (view size - bitmap size) / 2, so detection
                            // must receive the same scaled bitmap that the view displays.
                            Bitmap scaledBitmap = BitmapScaler.scale(photoBitmap, photoView.getWidth(), photoView.getHeight(), BitmapScaler.ScaleMode.FIT);
                            photoView.setIsBGGallery(true);
                            photoView.setBitmap(scaledBitmap);
                            detectFaces(scaledBitmap);
                        } else {
                            Toast.makeText(GhostActivity.this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch (Exception exception) {
                        Toast.makeText(GhostActivity.this, getString(R.string.not_supported_file), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        });

        // Tabs are added before the adapter is built because the adapter receives
        // tabLayout.getTabCount(), which then equals the number of hairTypes entries.
        final TabLayout tabLayout = findViewById(R.id.tab_layout);

        //adding styles to tab layout
        for (String hairType : hairTypes) {
            tabLayout.addTab(tabLayout.newTab().setText(hairType));
        }

        // tabs fill the available width
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager pager = findViewById(R.id.pager);
        final StickerItem[][] groups = StickerCatalog.groups;

        // This activity is passed in as the listener. It implements StickerSelectionListener, and
        // its onStickerItemSelected dispatches each picked item by category.
        final StickerPagerAdapter adapter = new StickerPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), groups, this);
        pager.setAdapter(adapter);

        // wiring together tablayout and viewpager
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // The page-change listener above moves the tab strip when the user swipes, and this
        // listener moves the pager when a tab is chosen. Together they keep tab and page in step
        // in both directions.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The ad is shown on entry only if the ad client reports it is ready; otherwise nothing
        // waits for it.
        if (AdClient.isReady(getApplication())) {
            AdClient.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                saveImage();
                handled = true;
                break;
            case android.R.id.home:
                finish();
        }

        // Home calls finish() but leaves handled false, so the superclass handler also runs for
        // it. Save is the only item that returns true without reaching super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Runs face detection for the displayed bitmap on an AsyncTask and converts the first face's
     * landmarks into sticker rectangles. Order matters: doInBackground clears and refills the
     * lists, and onPostExecute, on the main thread, reads them through the update methods only
     * after that work has finished.
     */
    private void detectFaces(final Bitmap bitmap) {

        new AsyncTask<Void, Void, Void>() {

            // Detector result, one landmark array per face. Both doInBackground and onPostExecute
            // read it, and its length decides whether stickers are fitted or the face-not-detected
            // toast is shown.
            private PointF faceLandmarks[][];

            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {

                // Runs on the main thread before the background work. The dialog is not
                // cancelable, so the screen stays blocked until onPostExecute dismisses it.
                progressDialog = new ProgressDialog(GhostActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.detecting_face));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(final Void... args) {

                // Every rectangle below adds the centring offset to these points, treating them as
                // coordinates within the bitmap rather than the view.
                faceLandmarks = Feature.detectFaces(GhostActivity.this, bitmap, imagePath);


                //clearing lists to refresh
                topHairRects.clear();
                longHairRects.clear();
                spareRects.clear();
                sideHairRects.clear();
                faceAngles.clear();
                faceOutlineRects.clear();
                noseRects.clear();
                earRingRects.clear();
                mouthRects.clear();
                cheekRects.clear();
                eyeRects.clear();

                // Only faceLandmarks[0] is used, so each list gets at most one entry per run, even
                // when several faces are found. With no face every list stays empty, and later
                // sticker picks fall back to centred placement.
                if (faceLandmarks.length > 0) {
                    landmarks = faceLandmarks[0];

                    // Logs each landmark with a 1-based counter, so the log entry AD1 is
                    // landmarks[0].
                    int num = 0;
                    for (PointF point : landmarks) {
                        num++;
                        Log.e(TAG, "AD" + num + " : " + point);
                    }
                    // Only the first midpoint is used; computeFaceAngle reads its x and y as a
                    // direction vector.
                    final PointF[] midPoints = Feature.getMidPoints(landmarks);

                    // This single angle is shared by every feature rectangle below and stored as
                    // faceAngles[0]. The update methods divide it by 60 to get the sticker angle.
                    float faceAngle = computeFaceAngle(midPoints[0]);
                    faceAngles.add(faceAngle);
                    Log.e(TAG, "faceAngle: " + faceAngle);

                    /*
                     * Mouth bounding rect
                     */
                    Path mouthPath = new Path();
                    // The mouth region is the quadrilateral through landmarks 4, 61, 59 and 8;
                    // only its axis-aligned bounds are used.
                    mouthPath.moveTo(landmarks[4].x, landmarks[4].y);
                    mouthPath.lineTo(landmarks[61].x, landmarks[61].y);
                    mouthPath.lineTo(landmarks[59].x, landmarks[59].y);
                    mouthPath.lineTo(landmarks[8].x, landmarks[8].y);
                    mouthPath.close();

                    RectF mouthPathBoundingRect = new RectF();
                    mouthPath.computeBounds(mouthPathBoundingRect, true);

                    // the bitmap is centred in the view; positions are truncated to whole pixels
                    int xOffset = (viewWidth - bitmap.getWidth()) / 2;
                    int yOffset = (viewHeight - bitmap.getHeight()) / 2;
                    // Example: a view 1080 wide and a bitmap 900 wide give xOffset (1080 - 900) /
                    // 2 = 90, so a bounds left of 12.7 becomes startX 102 after the int cast. The
                    // width and height are then added without truncation.
                    float startX = (int) (mouthPathBoundingRect.left + xOffset);
                    float startY = (int) (mouthPathBoundingRect.top + yOffset);
                    float endX = startX + mouthPathBoundingRect.width();
                    float endY = startY + mouthPathBoundingRect.height();

                    // Building the rect with its top at startY - h/2 and then shifting it down by
                    // h/2 puts the top at startY and the bottom at endY + h/2. The result is 1.5
                    // times the bounds height, extended downward. Example: h = 40 gives a rect
                    // from startY to startY + 60.
                    RectF mouthRectF = new RectF(startX, startY - mouthPathBoundingRect.height() / 2F,
                            endX, endY);

                    mouthRectF.offset(0, mouthPathBoundingRect.height() / 2F);
                    // Width and height are taken from the rect itself, so both scales in
                    // computeStickerMatrix are 1 and the matrix only rotates by the face angle
                    // about the rect's top-centre.
                    Matrix mouthMatrix = computeStickerMatrix(mouthRectF.width(), mouthRectF.height(),
                            mouthRectF, faceAngle, mouthRectF.centerX(), mouthRectF.top);
                    // mapRect replaces the rect with the axis-aligned bounds of its rotated
                    // corners, so any angle that is not a multiple of 90 degrees enlarges it.
                    // Example: a 100 by 60 rect turned 90 degrees becomes 60 by 100, pivoted on
                    // its top-centre point.
                    mouthMatrix.mapRect(mouthRectF);

                    mouthRects.add(mouthRectF);
                    /*
                     * Mouth bounding rect
                     * End
                     */

                    //facial outline path
                    Path faceOutlinePath = buildOutlinePath(landmarks);

                    //bounding rectangle around whole face outline
                    RectF faceOutlineBoundingRect = new RectF();
                    // The bounds cover every point buildOutlinePath adds: landmarks 63 through 80
                    // plus the interpolated points. The resulting rect goes to faceOutlineRects
                    // with the same 1.5-height shape and top-centre rotation as the mouth.
                    faceOutlinePath.computeBounds(faceOutlineBoundingRect, true);

                    // The offsets are recomputed from the same inputs before each feature, so they
                    // equal the mouth values and every feature uses the same centring.
                    xOffset = (viewWidth - bitmap.getWidth()) / 2;
                    yOffset = (viewHeight - bitmap.getHeight()) / 2;
                    startX = (int) (faceOutlineBoundingRect.left + xOffset);
                    startY = (int) (faceOutlineBoundingRect.top + yOffset);
                    endX = startX + faceOutlineBoundingRect.width();
                    endY = startY + faceOutlineBoundingRect.height();

                    RectF faceOutlineRectF = new RectF(startX, startY - faceOutlineBoundingRect.height() / 2F,
                            endX, endY);

                    faceOutlineRectF.offset(0, faceOutlineBoundingRect.height() / 2F);
                    Matrix faceOutlineMatrix = computeStickerMatrix(faceOutlineRectF.width(), faceOutlineRectF.height(), faceOutlineRectF,
                            faceAngle, faceOutlineRectF.centerX(), faceOutlineRectF.top);
                    faceOutlineMatrix.mapRect(faceOutlineRectF);

                    faceOutlineRects.add(faceOutlineRectF);


                    //top of head hair path
                    Path hairPath = new Path();
                    // The hair region is the polygon from landmark 12 through 19 and back to
                    // landmark 0. Its bounds are the base for the short hair rect.
                    hairPath.moveTo(landmarks[12].x, landmarks[12].y);
                    for (int i = 13; i <= 19; i++) {
                        hairPath.lineTo(landmarks[i].x, landmarks[i].y);
                    }
                    hairPath.lineTo(landmarks[0].x, landmarks[0].y);
                    hairPath.close();

                    //bounding rectangle around top head hair
                    RectF hairOutlineBoundingRect = new RectF();
                    hairPath.computeBounds(hairOutlineBoundingRect, true);

                    xOffset = (viewWidth - bitmap.getWidth()) / 2;
                    yOffset = (viewHeight - bitmap.getHeight()) / 2;
                    startX = (int) (hairOutlineBoundingRect.left + xOffset);
                    startY = (int) (hairOutlineBoundingRect.top + yOffset);
                    endX = startX + hairOutlineBoundingRect.width();
                    endY = startY + hairOutlineBoundingRect.height() * 2F + hairOutlineBoundingRect.height() / 2F;

                    // The rect is widened by a sixth of the bounds width on each side. With endY =
                    // startY + 2.5h and the upward shift by h/2 below, it spans startY - h/2 to
                    // startY + 2h. Example: bounds of 120 by 40 give a rect 160 wide, from startY
                    // - 20 to startY + 80.
                    RectF hairBoundingRectF = new RectF(startX - hairOutlineBoundingRect.width() / 6F, startY,
                            endX + hairOutlineBoundingRect.width() / 6F, endY);

                    hairBoundingRectF.offset(0, -(hairOutlineBoundingRect.height() / 2F));

                    // Hair rotates about its bottom-centre rather than the top-centre the mouth
                    // uses, so the turned rect pivots on its lower edge.
                    Matrix topHairMatrix = computeStickerMatrix(hairBoundingRectF.width(), hairBoundingRectF.height(), hairBoundingRectF,
                            faceAngle, hairBoundingRectF.centerX(), hairBoundingRectF.bottom);
                    topHairMatrix.mapRect(hairBoundingRectF);

                    topHairRects.add(hairBoundingRectF);


                    //long hair outline path
                    Path longHairPath = new Path();
                    // This path uses the same landmarks as the short hair path, so its bounds are
                    // identical; the long hair rect differs only in its height factor.
                    longHairPath.moveTo(landmarks[12].x, landmarks[12].y);
                    for (int i = 13; i <= 19; i++) {
                        longHairPath.lineTo(landmarks[i].x, landmarks[i].y);
                    }
                    longHairPath.lineTo(landmarks[0].x, landmarks[0].y);
                    longHairPath.close();

                    //bounding rectangle around top long hair
                    RectF longhairOutlineBoundingRect = new RectF();
                    longHairPath.computeBounds(longhairOutlineBoundingRect, true);

                    xOffset = (viewWidth - bitmap.getWidth()) / 2;
                    yOffset = (viewHeight - bitmap.getHeight()) / 2;
                    startX = (int) (longhairOutlineBoundingRect.left + xOffset);
                    startY = (int) (longhairOutlineBoundingRect.top + yOffset);
                    endX = startX + longhairOutlineBoundingRect.width();
                    endY = startY + 4 * longhairOutlineBoundingRect.height() + longhairOutlineBoundingRect.height() / 2F;

                    // With endY at startY + 4.5h and the shift up by h/2, the long hair rect spans
                    // startY - h/2 to startY + 4h and is widened by a sixth of the width on each
                    // side. Example: bounds of 120 by 40 give a rect 160 wide, from startY - 20 to
                    // startY + 160.
                    RectF longhairBoundingRectF = new RectF(startX - longhairOutlineBoundingRect.width() / 6F, startY,
                            endX + longhairOutlineBoundingRect.width() / 6F, endY);

                    longhairBoundingRectF.offset(0, -(longhairOutlineBoundingRect.height() / 2F));

                    Matrix longHairMatrix = computeStickerMatrix(longhairBoundingRectF.width(), longhairBoundingRectF.height(),
                            longhairBoundingRectF, faceAngle, longhairBoundingRectF.centerX(), longhairBoundingRectF.bottom);
                    longHairMatrix.mapRect(longhairBoundingRectF);

                    longHairRects.add(longhairBoundingRectF);


                    // outline path; its bounds are computed but not used further
                    Path outlinePath = new Path();
                    outlinePath.moveTo(landmarks[0].x, landmarks[0].y);
                    outlinePath.moveTo(landmarks[22].x, landmarks[22].y);
                    outlinePath.moveTo(landmarks[21].x, landmarks[21].y);
                    outlinePath.moveTo(landmarks[20].x, landmarks[20].y);
                    outlinePath.moveTo(landmarks[27].x, landmarks[27].y);
                    outlinePath.moveTo(landmarks[28].x, landmarks[28].y);
                    outlinePath.lineTo(landmarks[29].x, landmarks[29].y);
                    outlinePath.lineTo(landmarks[12].x, landmarks[12].y);
                    outlinePath.lineTo(landmarks[50].x, landmarks[50].y);
                    outlinePath.lineTo(landmarks[40].x, landmarks[40].y);
                    outlinePath.lineTo(landmarks[0].x, landmarks[0].y);
                    outlinePath.close();


                    outlinePath.offset(0, 0);

                    RectF boundingRectF = new RectF();
                    outlinePath.computeBounds(boundingRectF, true);

                    /*
                     * Cheek
                     */
                    Path cheekPath = new Path();
                    // The cheek region is the triangle through landmarks 1, 2 and 61.
                    cheekPath.moveTo(landmarks[1].x, landmarks[1].y);
                    cheekPath.lineTo(landmarks[2].x, landmarks[2].y);
                    cheekPath.lineTo(landmarks[61].x, landmarks[61].y);
                    cheekPath.close();

                    RectF boundingRect = new RectF();
                    cheekPath.computeBounds(boundingRect, true);


                    xOffset = (viewWidth - bitmap.getWidth()) / 2;
                    yOffset = (viewHeight - bitmap.getHeight()) / 2;
                    startX = (int) (boundingRect.left + xOffset);
                    startY = (int) (boundingRect.top + yOffset);
                    endX = startX + boundingRect.width();
                    endY = startY + boundingRect.height();

                    RectF cheekBoundingRectF = new RectF(startX, startY - boundingRect.height() / 2F,
                            endX, endY);
                    // The cheek rect has the same net shape as the mouth rect: top at startY,
                    // bottom at endY + h/2, then rotated about its top-centre.
                    cheekBoundingRectF.offset(0, boundingRect.height() / 2F);
                    Matrix cheekMatrix = computeStickerMatrix(cheekBoundingRectF.width(), cheekBoundingRectF.height(), cheekBoundingRectF,
                            faceAngle, cheekBoundingRectF.centerX(), cheekBoundingRectF.top);
                    cheekMatrix.mapRect(cheekBoundingRectF);

                    //adding cheek rects
                    cheekRects.add(cheekBoundingRectF);

                    /*
                     * Earrings
                     */
                    Path earRingPath = new Path();
                    // The ear ring region is the polygon through landmarks 1, 2, 3 and 63.
                    earRingPath.moveTo(landmarks[1].x, landmarks[1].y);
                    for (int i = 2; i <= 3; i++) {
                        earRingPath.lineTo(landmarks[i].x, landmarks[i].y);
                    }
                    earRingPath.lineTo(landmarks[63].x, landmarks[63].y);
                    earRingPath.close();

                    RectF earRingBoundingRect = new RectF();
                    earRingPath.computeBounds(earRingBoundingRect, true);

                    xOffset = (viewWidth - bitmap.getWidth()) / 2;
                    yOffset = (viewHeight - bitmap.getHeight()) / 2;
                    startX = (int) (earRingBoundingRect.left + xOffset);
                    startY = (int) (earRingBoundingRect.top + yOffset);
                    endX = startX + earRingBoundingRect.width();
                    endY = startY + earRingBoundingRect.height();

                    RectF earRingRectF = new RectF(startX, startY, endX,
                            endY);

                    // The rect keeps its detected size but moves left by half its width and down
                    // by a fifth of its height. Example: a 50 by 30 rect moves 25 left and 6 down,
                    // then rotates about its bottom-centre.
                    earRingRectF.offset(-(earRingRectF.width() / 2F), earRingRectF.height() / 5F);
                    Matrix earRingMatrix = computeStickerMatrix(earRingRectF.width(), earRingRectF.height(), earRingRectF,
                            faceAngle, earRingRectF.centerX(), earRingRectF.bottom);
                    earRingMatrix.mapRect(earRingRectF);

                    earRingRects.add(earRingRectF);

                    /*
                     * Nose
                     */
                    Path nosePath = new Path();
                    // The nose polygon visits landmark 52 twice. Repeating a point does not change
                    // the bounds, and the bounds are all that is used.
                    nosePath.moveTo(landmarks[34].x, landmarks[34].y);
                    nosePath.lineTo(landmarks[44].x, landmarks[44].y);
                    nosePath.lineTo(landmarks[52].x, landmarks[52].y);
                    nosePath.lineTo(landmarks[58].x, landmarks[58].y);
                    nosePath.lineTo(landmarks[59].x, landmarks[59].y);
                    nosePath.lineTo(landmarks[60].x, landmarks[60].y);
                    nosePath.lineTo(landmarks[52].x, landmarks[52].y);
                    nosePath.lineTo(landmarks[54].x, landmarks[54].y);
                    nosePath.close();

                    RectF noseBoundingRect = new RectF();
                    nosePath.computeBounds(noseBoundingRect, true);

                    xOffset = (viewWidth - bitmap.getWidth()) / 2;
                    yOffset = (viewHeight - bitmap.getHeight()) / 2;
                    startX = (int) (noseBoundingRect.left + xOffset);
                    startY = (int) (noseBoundingRect.top + yOffset);
                    endX = startX + noseBoundingRect.width();
                    endY = startY + noseBoundingRect.height();

                    // The rect is widened by an eighth of the bounds width on each side, so a
                    // 64-wide nose gives an 80-wide rect. Vertically it ends up like the mouth,
                    // from startY to endY + h/2, but it rotates about its bottom-centre.
                    RectF noseRectF = new RectF(startX - noseBoundingRect.width() / 8F,
                            startY - noseBoundingRect.height() / 2F,
                            endX + noseBoundingRect.width() / 8F, endY);

                    noseRectF.offset(0, noseBoundingRect.height() / 2F);
                    Matrix noseMatrix = computeStickerMatrix(noseRectF.width(), noseRectF.height(), noseRectF,
                            faceAngle, noseRectF.centerX(), noseRectF.bottom);
                    noseMatrix.mapRect(noseRectF);

                    noseRects.add(noseRectF);

                    /*
                     * Eye
                     */
                    Path eyePath = new Path();
                    // The eye region spans landmarks 22, 24, 34 and 40. The repeated lineTo to
                    // landmark 22 adds a zero-length segment and does not change the bounds.
                    eyePath.moveTo(landmarks[22].x, landmarks[22].y);
                    eyePath.lineTo(landmarks[22].x, landmarks[22].y);
                    eyePath.lineTo(landmarks[24].x, landmarks[24].y);
                    eyePath.lineTo(landmarks[34].x, landmarks[34].y);
                    eyePath.lineTo(landmarks[40].x, landmarks[40].y);
                    eyePath.close();

                    RectF eyeBoundingRect = new RectF();
                    eyePath.computeBounds(eyeBoundingRect, true);

                    xOffset = (viewWidth - bitmap.getWidth()) / 2;
                    yOffset = (viewHeight - bitmap.getHeight()) / 2;
                    startX = (int) (eyeBoundingRect.left + xOffset);
                    startY = (int) (eyeBoundingRect.top + yOffset);
                    endX = startX + eyeBoundingRect.width();
                    endY = startY + eyeBoundingRect.height();

                    // Only the right edge is extended, by a quarter of the width, so the rect
                    // grows to one side. Vertically it matches the mouth, from startY to endY +
                    // h/2.
                    RectF eyeRectF = new RectF(startX, startY - eyeBoundingRect.height() / 2F,
                            endX + eyeBoundingRect.width() / 4F, endY);

                    eyeRectF.offset(0, eyeBoundingRect.height() / 2F);
                    Matrix eyeMatrix = computeStickerMatrix(eyeRectF.width(), eyeRectF.height(), eyeRectF,
                            faceAngle, eyeRectF.centerX(), eyeRectF.bottom);
                    eyeMatrix.mapRect(eyeRectF);

                    // The eye rect is passed to the photo view as well as stored in eyeRects.
                    photoView.setEyeRect(eyeRectF);
                    eyeRects.add(eyeRectF);
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {

                // The dialog is dismissed before any stickers are placed, whether or not a face
                // was found.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // When a face was found, a random mouth, cheek, eye and nose style is placed over
                // it. Hair and ear ring stickers are added only when the user picks them.
                if (faceLandmarks.length > 0) {
                    // start with a random style
                    int randomStyle;

                    randomStyle = pickRandomStyle(MouthStickers.STYLES);
                    updateMouth(randomStyle, true);

                    randomStyle = pickRandomStyle(CheekStickers.STYLES);
                    updateCheeks(randomStyle, true);

                    randomStyle = pickRandomStyle(EyeStyles.STYLES);
                    updateEyes(randomStyle, true);

                    randomStyle = pickRandomStyle(NoseStickers.STYLES);
                    updateNose(randomStyle, true);

                } else {
                    Toast.makeText(GhostActivity.this, R.string.face_not_detected_toast, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }.execute();
    }

    /**
     * Builds a matrix that scales by rect size over (width, height) and rotates by angle, both
     * about (midX, midY). The post calls apply in order: move the pivot to the origin, scale,
     * rotate, move back. Example: width 100 with a 200-wide rect gives scaleX 2. Passing the
     * rect's own size, as every caller here does, gives scale 1. A zero width or height yields
     * infinite or NaN scales.
     */
    public Matrix computeStickerMatrix(float width, float height, RectF rect, float angle, float midX, float midY) {

        float scaleX = rect.width() / width;
        float scaleY = rect.height() / height;

        Matrix m = new Matrix();
        // Translating the pivot to the origin before scaling and rotating keeps the point (midX,
        // midY) fixed in place.
        m.postTranslate(-midX, -midY);
        m.postScale(scaleX, scaleY);
        m.postRotate(angle);
        m.postTranslate(midX, midY);

        return m;
    }

    /*
     * Compute face angle
     */
    public float computeFaceAngle(PointF midPoint) {

        // Returns the angle of the midpoint vector from the positive x axis, in degrees, minus 90,
        // so a vector along positive y gives 0. Examples: (0, 1) gives 90 - 90 = 0; (1, 1) gives
        // 45 - 90 = -45; (-1, 0) gives 180 - 90 = 90.
        return (float) Math.toDegrees(Math.atan2(midPoint.y, midPoint.x)) - 90F;
    }

    /*
     * Build face outline
     */
    public Path buildOutlinePath(PointF[] landmarks) {

        // Builds the face outline from landmarks 63 to 80, used here only for its bounds. It first
        // closes a polygon through points 63 to 72, then adds straight segments through points 73
        // to 80, with two interpolated points per curve segment. The landmarks array must hold at
        // least 81 points.
        Path outlinePath = new Path();
        outlinePath.moveTo(landmarks[63].x, landmarks[63].y);

        for (int i = 64; i <= 72; i++) {
            outlinePath.lineTo(landmarks[i].x, landmarks[i].y);
        }
        outlinePath.close();

        // Each call draws to its second point and then to two points that Effect.interpolate
        // computes from all four points. The first argument only feeds the interpolation.
        addCurveSegment(outlinePath, landmarks[63], landmarks[73], landmarks[74], landmarks[75]);
        addCurveSegment(outlinePath, landmarks[73], landmarks[74], landmarks[75], landmarks[69]);

        outlinePath.lineTo(landmarks[75].x, landmarks[75].y);
        outlinePath.lineTo(landmarks[69].x, landmarks[69].y);

        addCurveSegment(outlinePath, landmarks[69], landmarks[76], landmarks[77], landmarks[78]);
        addCurveSegment(outlinePath, landmarks[76], landmarks[77], landmarks[78], landmarks[79]);
        addCurveSegment(outlinePath, landmarks[77], landmarks[78], landmarks[79], landmarks[80]);
        addCurveSegment(outlinePath, landmarks[78], landmarks[79], landmarks[80], landmarks[63]);

        outlinePath.lineTo(landmarks[80].x, landmarks[80].y);

        outlinePath.close();

        return outlinePath;
    }

    /**
     * Appends three line segments to the path: one to P2, then one to each of two points computed
     * by Effect.interpolate from P1 to P4 at t = 1/3 and t = 2/3. Reusing p for both points works
     * because lineTo takes the coordinates as float values.
     */
    private void addCurveSegment(Path path, PointF P1, PointF P2, PointF P3, PointF P4) {

        PointF p = new PointF();
        path.lineTo(P2.x, P2.y);

        float t = 1 / 3F;
        Effect.interpolate(p, t, P1, P2, P3, P4);
        path.lineTo(p.x, p.y);

        t = 2 / 3F;

        Effect.interpolate(p, t, P1, P2, P3, P4);
        path.lineTo(p.x, p.y);
    }

    @Override
    public void onBackPressed() {
        // As on entry, the ad is shown only if the client reports it is ready, before normal back
        // handling closes the screen.
        if (AdClient.isReady(getApplication())) {
            AdClient.show();
        }

        super.onBackPressed();
    }

    /**
     * Saving needs a loaded photo; when photoBitmap is null, the unable_to_save toast is shown
     * instead. Stickers are deselected before getSavedBitmap is called, and the save itself runs
     * in SaveImageTask.
     */
    public void saveImage() {

        if (photoBitmap != null) {
            deselectStickers();
            new SaveImageTask(this, photoView.getSavedBitmap()).execute();
        } else {
            Toast.makeText(this, R.string.unable_to_save, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears selection on every BitmapSticker in the photo view. Only that type is checked here,
     * whereas onStickerTapped also clears SelectableSticker instances.
     */
    public void deselectStickers() {

        for (int i = 0; i < photoView.getImages().size(); i++) {

            // de-select every bitmap sticker
            if (photoView.getImages().get(i) instanceof BitmapSticker) {
                ((BitmapSticker) photoView.getImages().get(i)).setSelected(false);
                photoView.invalidate();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles the decoded photo and drops the reference, so saveImage sees null if it is
        // reached later.
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }

        // The ad manager is stopped before its resources are cleared.
        if (adManager != null) {
            adManager.stop();
            adManager.clear();
        }

        // hint the VM to free memory
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStickerItemSelected(StickerItem item) {

        // Hair and ear ring categories, and face-feature categories, are checked in two separate
        // chains; any one category matches at most one branch. isCentre is false, so a fallback
        // sticker is centred on the view's current size.
        StickerCategory category = item.getCategory();

        if (category == StickerCategory.LONG_HAIR) {
            updateLongHair(item.getResId(), false);
        } else if (category == StickerCategory.SHORT_HAIR) {
            updateTopHair(item.getResId(), false);
        } else if (category == StickerCategory.EAR_RINGS) {
            updateEarRings(item.getResId(), false);
        }

        if (category == StickerCategory.MOUTH) {
            updateMouth(item.getResId(), false);
        } else if (category == StickerCategory.EYE) {
            updateEyes(item.getResId(), false);
        } else if (category == StickerCategory.CHEEKS) {
            updateCheeks(item.getResId(), false);
        } else if (category == StickerCategory.NOSE) {
            updateNose(item.getResId(), false);
        }
    }

    @Override
    public void onStickerChanged(Object o, boolean click) {

    }

    /**
     * A null sticker means the tap hit no sticker, and every selection is cleared. Otherwise all
     * BitmapSticker and SelectableSticker instances are deselected first and then only the tapped
     * one is selected, so at most one of them is selected afterwards.
     */
    @Override
    public void onStickerTapped(Object sticker, StickerEvents.StickerEvent event) {

        if (sticker != null) {
            //deselect other stickers
            for (int i = 0; i < photoView.getImages().size(); i++) {
                if (photoView.getImages().get(i) instanceof BitmapSticker) {
                    ((BitmapSticker) photoView.getImages().get(i)).setSelected(false);
                    photoView.invalidate();
                } else if (photoView.getImages().get(i) instanceof SelectableSticker) {
                    ((SelectableSticker) photoView.getImages().get(i)).setSelected(false);
                    photoView.invalidate();
                }
            }

            // BitmapSticker is checked before SelectableSticker, so a BitmapSticker always takes
            // the first branch.
            if (sticker instanceof BitmapSticker) {
                ((BitmapSticker) sticker).setSelected(true);
                photoView.invalidate();
            } else if (sticker instanceof SelectableSticker) {
                SelectableSticker selectableSticker = (SelectableSticker) sticker;
                if (!selectableSticker.isSelected()) {
                    selectableSticker.setSelected(true);
                    photoView.invalidate();
                }
            }
        } else {
            for (int i = 0; i < photoView.getImages().size(); i++) {
                if (photoView.getImages().get(i) instanceof BitmapSticker) {
                    ((BitmapSticker) photoView.getImages().get(i)).setSelected(false);
                    photoView.invalidate();
                } else if (photoView.getImages().get(i) instanceof SelectableSticker) {
                    ((SelectableSticker) photoView.getImages().get(i)).setSelected(false);
                    photoView.invalidate();
                }
            }
        }
    }

    /**
     * Asks for confirmation before removing a sticker, but only for a click on a sticker that is
     * already selected. The argument must be a BitmapSticker, because the cast throws
     * ClassCastException otherwise.
     */
    @Override
    public void confirmDelete(final Object sticker, final boolean click) {

        if (click && ((BitmapSticker) sticker).isSelected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom)
            );

            builder.setTitle(R.string.delete_title);
            builder.setMessage(R.string.delete_confirm_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_yes_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removal and redraw happen only on yes. The dialog is not cancelable,
                            // so it closes only through one of its two buttons.
                            photoView.removeSticker(sticker);
                            photoView.invalidate();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Replaces the short hair sticker. It removes stickers with the current hair ID and decodes
     * the new resource, then either fits one sticker per topHairRects entry or, with no detected
     * face, adds one centred sticker at 0.8 scale. A failed decode still leaves the old stickers
     * removed and adds nothing.
     */
    private void updateTopHair(final int resource, final boolean isCentre) {

        // first, get rid of existing sticker(s)
        photoView.removeStickersByResId(hairResId);
        hairResId = resource;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), hairResId);// short hair
        StickerTransform previousTransform = null;

        // When a previous sticker exists, its transform is read back through getTransform() for
        // the new sticker to take over. captureTransform is given a separate, new
        // StickerTransform.
        if (topHairSticker != null) {
            StickerTransform transform = new StickerTransform();

            photoView.captureTransform(topHairSticker, transform);
            previousTransform = topHairSticker.getTransform();
        }

        if (bitmap != null) {
            Resources res = getResources();
            if (topHairRects.size() > 0) {

                for (int i = 0; i < topHairRects.size(); i++) {
                    topHairSticker = new BitmapSticker(bitmap, res);
                    topHairSticker.setResId(hairResId);
                    photoView.addSticker(topHairSticker);

                    topHairSticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                    topHairSticker.setCloseIcon(BitmapFactory.decodeResource(
                            GhostActivity.this.getResources(), R.drawable.btn_close_normal));

                    final RectF topRect = topHairRects.get(i);

                    // find optimal scaling so that image fits in sticker
                    float scaleWidth = topRect.width() / bitmap.getWidth();
                    float scaleHeight = topRect.height() / bitmap.getHeight();
                    // The fit scale is the smaller of the two ratios, so the bitmap fits the rect
                    // in both directions. Example: a 200 by 100 rect and a 400 by 400 bitmap give
                    // ratios of 0.5 and 0.25, so the scale is 0.25. Hair then multiplies it by
                    // 1.8, giving 0.45.
                    float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;

                    topHairSticker.setScaleX(scale * 1.8F);
                    topHairSticker.setScaleY(scale * 1.8F);

                    photoView.addStickerInRect(GhostActivity.this, topRect);

                    // The sticker angle is the face angle divided by 60, so -30 degrees becomes
                    // -0.5. faceAngles.get(i) needs one angle per rect index, which holds because
                    // detection adds one angle alongside each rect.
                    topHairSticker.setAngle(faceAngles.get(i) / 60F);

                    // The earlier sticker's transform is applied after the fitted scale and angle,
                    // then stored as this sticker's own transform, so the next style change reads
                    // it from this sticker.
                    if (previousTransform != null) {
                        topHairSticker.applyTransform(previousTransform);

                        // now set this as the starting point
                        topHairSticker.setTransform(previousTransform);
                    }
                    // force invalidate
                    photoView.invalidate();
                }
            } else {
                BitmapSticker sticker = new BitmapSticker(bitmap, res);
                sticker.setResId(hairResId);
                photoView.addSticker(sticker);

                sticker.setScaleX(0.8F);
                sticker.setScaleY(0.8F);
                sticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                sticker.setCloseIcon(BitmapFactory.decodeResource(
                        GhostActivity.this.getResources(),
                        R.drawable.btn_close_normal));

                int centreX;
                int centreY;

                // isCentre chooses between the size captured at first layout and the view's
                // current size. Both give the view centre and differ only if the view has been
                // resized since.
                if (isCentre) {
                    centreX = viewWidth / 2;
                    centreY = viewHeight / 2;
                } else {
                    centreX = photoView.getWidth() / 2;
                    centreY = photoView.getHeight() / 2;
                }

                // The rect has the bitmap's natural size, centred on the view, and uses integer
                // division. Example: a 301 by 201 bitmap centred at (540, 800) spans x 390 to 690
                // and y 700 to 900, one pixel short of its size in each direction.
                final RectF topRect = new RectF(centreX - bitmap.getWidth() / 2, centreY - bitmap.getHeight() / 2,
                        centreX + bitmap.getWidth() / 2, centreY + bitmap.getHeight() / 2);

                photoView.addStickerInRect(GhostActivity.this, topRect);

                photoView.invalidate();
            }
        }
    }

    /**
     * Follows the same flow as updateTopHair but uses longHairRects and the taller rect; the
     * fallback sticker is also flipped. Because both hair methods remove by hairResId, picking
     * long hair removes a short hair sticker, and the reverse.
     */
    private void updateLongHair(final int resource, final boolean isCentre) {

        // first, get rid of existing sticker(s)
        photoView.removeStickersByResId(hairResId);
        hairResId = resource;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), hairResId);//long hair
        StickerTransform previousTransform = null;

        if (longHairSticker != null) {
            StickerTransform transform = new StickerTransform();

            photoView.captureTransform(longHairSticker, transform);
            previousTransform = longHairSticker.getTransform();
        }

        if (bitmap != null) {
            Resources res = getResources();

            if (longHairRects.size() > 0) {

                for (int i = 0; i < longHairRects.size(); i++) {
                    longHairSticker = new BitmapSticker(bitmap, res);
                    longHairSticker.setResId(hairResId);
                    photoView.addSticker(longHairSticker);

                    final RectF longRect = longHairRects.get(i);

                    // find optimal scaling so that image fits in sticker
                    float scaleWidth = longRect.width() / bitmap.getWidth();
                    float scaleHeight = longRect.height() / bitmap.getHeight();
                    float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;

                    longHairSticker.setScaleX(scale * 1.8F);
                    longHairSticker.setScaleY(scale * 1.8F);

                    longHairSticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                    longHairSticker.setCloseIcon(BitmapFactory.decodeResource(
                            GhostActivity.this.getResources(), R.drawable.btn_close_normal));

                    photoView.addStickerInRect(GhostActivity.this, longRect);

                    longHairSticker.setAngle(faceAngles.get(i) / 60F);

                    if (previousTransform != null) {
                        longHairSticker.applyTransform(previousTransform);

                        // now set this as the starting point
                        longHairSticker.setTransform(previousTransform);
                    }
                    // force invalidate
                    photoView.invalidate();
                }
            } else {
                BitmapSticker sticker = new BitmapSticker(bitmap, res);
                sticker.setResId(hairResId);
                photoView.addSticker(sticker);

                sticker.setFlipped(true);
                sticker.setScaleX(0.8F);
                sticker.setScaleY(0.8F);
                sticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                sticker.setCloseIcon(BitmapFactory.decodeResource(
                        GhostActivity.this.getResources(),
                        R.drawable.btn_close_normal));
                int centreX;
                int centreY;

                if (isCentre) {
                    centreX = viewWidth / 2;
                    centreY = viewHeight / 2;
                } else {
                    centreX = photoView.getWidth() / 2;
                    centreY = photoView.getHeight() / 2;
                }

                final RectF longRect = new RectF(centreX - bitmap.getWidth() / 2, centreY - bitmap.getHeight() / 2,
                        centreX + bitmap.getWidth() / 2, centreY + bitmap.getHeight() / 2);

                photoView.addStickerInRect(GhostActivity.this, longRect);

                photoView.invalidate();
            }
        }
    }

    /*
     * Mouth
     */
    private void updateMouth(final int resource, final boolean isCentre) {

        // first, get rid of existing sticker(s)
        photoView.removeStickersByResId(mouthResId);
        // Mouth stickers follow the same replace flow as the other features, but use the fit scale
        // as is, without the hair's 1.8 factor.
        mouthResId = resource;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mouthResId);
        StickerTransform previousTransform = null;

        if (mouthSticker != null) {
            StickerTransform transform = new StickerTransform();

            photoView.captureTransform(mouthSticker, transform);
            previousTransform = mouthSticker.getTransform();
        }

        if (bitmap != null) {
            Resources res = getResources();
            // Unlike the other features, a single mouth sticker is created before the loop and
            // that same instance is added on each pass. The detection task adds at most one mouth
            // rect per run.
            mouthSticker = new BitmapSticker(bitmap, res);
            if (mouthRects.size() > 0) {

                for (int i = 0; i < mouthRects.size(); i++) {

                    mouthSticker.setResId(mouthResId);
                    photoView.addSticker(mouthSticker);
                    mouthSticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                    mouthSticker.setCloseIcon(BitmapFactory.decodeResource(
                            GhostActivity.this.getResources(),
                            R.drawable.btn_close_normal));

                    // Here the angle is set before scaling and placement, whereas the other
                    // features set it after addStickerInRect.
                    mouthSticker.setAngle(faceAngles.get(i) / 60F);

                    //find optimal scaling
                    final RectF rect = mouthRects.get(i);
                    float scaleWidth = rect.width() / bitmap.getWidth();
                    float scaleHeight = rect.height() / bitmap.getHeight();
                    float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
                    mouthSticker.setScaleX(scale);
                    mouthSticker.setScaleY(scale);

                    photoView.addStickerInRect(GhostActivity.this, rect);

                    if (previousTransform != null) {
                        mouthSticker.applyTransform(previousTransform);

                        // now set this as the starting point
                        mouthSticker.setTransform(previousTransform);
                    }
                    Log.e(TAG, "faceAngle.get(i): " + faceAngles.get(i));
                    // force invalidate
                    photoView.invalidate();
                }
            } else {
                BitmapSticker sticker = new BitmapSticker(bitmap, res);
                sticker.setResId(mouthResId);
                photoView.addSticker(sticker);

                sticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                sticker.setCloseIcon(BitmapFactory.decodeResource(
                        GhostActivity.this.getResources(),
                        R.drawable.btn_close_normal));

                int centreX;
                int centreY;

                if (isCentre) {
                    centreX = viewWidth / 2;
                    centreY = viewHeight / 2;
                } else {
                    centreX = photoView.getWidth() / 2;
                    centreY = photoView.getHeight() / 2;
                }

                // The fallback sticker keeps the bitmap's natural size at scale 1, centred on the
                // view.
                sticker.setScaleX(1F);
                sticker.setScaleY(1F);
                final RectF mouthRectF = new RectF(centreX - bitmap.getWidth() / 2, centreY - bitmap.getHeight() / 2,
                        centreX + bitmap.getWidth() / 2, centreY + bitmap.getHeight() / 2);
                photoView.addStickerInRect(GhostActivity.this, mouthRectF);
                photoView.invalidate();
            }
        }
    }

     /*
      * Cheeks
      */

    private void updateCheeks(final int resource, final boolean isCentre) {

        // first, get rid of existing sticker(s)
        photoView.removeStickersByResId(cheekResId);
        // Cheek stickers use the same replace, fit and transform carry-over flow, with cheekRects
        // and the plain fit scale.
        cheekResId = resource;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), cheekResId);
        StickerTransform previousTransform = null;

        if (cheekSticker != null) {
            StickerTransform transform = new StickerTransform();

            photoView.captureTransform(cheekSticker, transform);
            previousTransform = cheekSticker.getTransform();
        }

        if (bitmap != null) {
            Resources res = getResources();

            if (cheekRects.size() > 0) {

                for (int i = 0; i < cheekRects.size(); i++) {
                    cheekSticker = new BitmapSticker(bitmap, res);
                    cheekSticker.setResId(cheekResId);
                    photoView.addSticker(cheekSticker);
                    cheekSticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                    cheekSticker.setCloseIcon(BitmapFactory.decodeResource(
                            GhostActivity.this.getResources(),
                            R.drawable.btn_close_normal));

                    final RectF cheekRect = cheekRects.get(i);

                    // find optimal scaling so that image fits in sticker
                    float scaleWidth = cheekRect.width() / bitmap.getWidth();
                    float scaleHeight = cheekRect.height() / bitmap.getHeight();
                    float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
                    cheekSticker.setScaleX(scale);
                    cheekSticker.setScaleY(scale);

                    photoView.addStickerInRect(GhostActivity.this, cheekRect);

                    cheekSticker.setAngle(faceAngles.get(i) / 60F);

                    if (previousTransform != null) {
                        cheekSticker.applyTransform(previousTransform);

                        // now set this as the starting point
                        cheekSticker.setTransform(previousTransform);
                    }
                    // force invalidate
                    photoView.invalidate();
                }
            } else {
                BitmapSticker sticker = new BitmapSticker(bitmap, res);
                sticker.setResId(cheekResId);
                photoView.addSticker(sticker);
                sticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                sticker.setCloseIcon(BitmapFactory.decodeResource(
                        GhostActivity.this.getResources(),
                        R.drawable.btn_close_normal));
                int centreX;
                int centreY;

                if (isCentre) {
                    centreX = viewWidth / 2;
                    centreY = viewHeight / 2;
                } else {
                    centreX = photoView.getWidth() / 2;
                    centreY = photoView.getHeight() / 2;
                }

                sticker.setScaleX(1F);
                sticker.setScaleY(1F);

                final RectF cheekRect = new RectF(centreX - bitmap.getWidth() / 2, centreY - bitmap.getHeight() / 2,
                        centreX + bitmap.getWidth() / 2, centreY + bitmap.getHeight() / 2);

                photoView.addStickerInRect(GhostActivity.this, cheekRect);

                photoView.invalidate();
            }
        }
    }

    private void updateEyes(final int resource, final boolean isCentre) {

        // first, get rid of existing sticker(s)
        photoView.removeStickersByResId(eyeResId);
        // Eye stickers use the same replace, fit and transform carry-over flow, with eyeRects and
        // the plain fit scale.
        eyeResId = resource;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), eyeResId);
        StickerTransform previousTransform = null;

        if (eyeSticker != null) {
            StickerTransform transform = new StickerTransform();

            photoView.captureTransform(eyeSticker, transform);
            previousTransform = eyeSticker.getTransform();
        }

        if (bitmap != null) {
            Resources res = getResources();

            if (eyeRects.size() > 0) {

                for (int i = 0; i < eyeRects.size(); i++) {
                    eyeSticker = new BitmapSticker(bitmap, res);
                    eyeSticker.setResId(eyeResId);
                    photoView.addSticker(eyeSticker);

                    eyeSticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                    eyeSticker.setCloseIcon(BitmapFactory.decodeResource(
                            GhostActivity.this.getResources(),
                            R.drawable.btn_close_normal));

                    final RectF eyeBoundingRectF = eyeRects.get(i);

                    //  optimal scaling
                    float scaleWidth = eyeBoundingRectF.width() / bitmap.getWidth();
                    float scaleHeight = eyeBoundingRectF.height() / bitmap.getHeight();
                    float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;

                    eyeSticker.setScaleX(scale);
                    eyeSticker.setScaleY(scale);

                    photoView.addStickerInRect(GhostActivity.this, eyeBoundingRectF);


                    // The eye angle comes from faceAngles.get(0), guarded by a size check, rather
                    // than the per-index lookup the other features use.
                    if (faceAngles.size() > 0) {
                        eyeSticker.setAngle(faceAngles.get(0) / 60F);
                    }

                    if (previousTransform != null) {
                        eyeSticker.applyTransform(previousTransform);

                        // now set this as the starting point
                        eyeSticker.setTransform(previousTransform);
                    }
                    // force invalidate
                    photoView.invalidate();
                }
            } else {
                BitmapSticker sticker = new BitmapSticker(bitmap, res);
                sticker.setResId(eyeResId);
                photoView.addSticker(sticker);

                sticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                sticker.setCloseIcon(BitmapFactory.decodeResource(
                        GhostActivity.this.getResources(),
                        R.drawable.btn_close_normal));
                int centreX;
                int centreY;

                if (isCentre) {
                    centreX = viewWidth / 2;
                    centreY = viewHeight / 2;
                } else {
                    centreX = photoView.getWidth() / 2;
                    centreY = photoView.getHeight() / 2;
                }

                sticker.setScaleX(1F);
                sticker.setScaleY(1F);

                final RectF eyeBoundingRectF = new RectF(centreX - bitmap.getWidth() / 2, centreY - bitmap.getHeight() / 2,
                        centreX + bitmap.getWidth() / 2, centreY + bitmap.getHeight() / 2);
                photoView.addStickerInRect(GhostActivity.this, eyeBoundingRectF);

                photoView.invalidate();
            }
        }
    }

    private void updateNose(final int resource, final boolean isCentre) {
        // first, get rid of existing sticker(s)
        photoView.removeStickersByResId(noseResId);
        // Nose stickers use the same replace, fit and transform carry-over flow, with noseRects,
        // whose rect was widened by an eighth on each side during detection.
        noseResId = resource;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), noseResId);
        StickerTransform previousTransform = null;

        if (noseSticker != null) {
            StickerTransform transform = new StickerTransform();

            photoView.captureTransform(noseSticker, transform);
            previousTransform = noseSticker.getTransform();
        }

        if (bitmap != null) {
            Resources res = getResources();

            if (noseRects.size() > 0) {

                for (int i = 0; i < noseRects.size(); i++) {
                    noseSticker = new BitmapSticker(bitmap, res);
                    noseSticker.setResId(noseResId);
                    photoView.addSticker(noseSticker);
                    noseSticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                    noseSticker.setCloseIcon(BitmapFactory.decodeResource(
                            GhostActivity.this.getResources(),
                            R.drawable.btn_close_normal));

                    final RectF noseRect = noseRects.get(i);

                    // find optimal scaling so that image fits in sticker
                    float scaleWidth = noseRect.width() / bitmap.getWidth();
                    float scaleHeight = noseRect.height() / bitmap.getHeight();
                    float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;

                    noseSticker.setScaleX(scale);
                    noseSticker.setScaleY(scale);

                    photoView.addStickerInRect(GhostActivity.this, noseRect);

                    noseSticker.setAngle(faceAngles.get(i) / 60F);

                    if (previousTransform != null) {
                        noseSticker.applyTransform(previousTransform);

                        // now set this as the starting point
                        noseSticker.setTransform(previousTransform);
                    }

                    // force invalidate
                    photoView.invalidate();
                }
            } else {
                BitmapSticker sticker = new BitmapSticker(bitmap, res);
                sticker.setResId(noseResId);
                photoView.addSticker(sticker);
                sticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                sticker.setCloseIcon(BitmapFactory.decodeResource(
                        GhostActivity.this.getResources(),
                        R.drawable.btn_close_normal));
                int centreX;
                int centreY;

                if (isCentre) {
                    centreX = viewWidth / 2;
                    centreY = viewHeight / 2;
                } else {
                    centreX = photoView.getWidth() / 2;
                    centreY = photoView.getHeight() / 2;
                }

                sticker.setScaleX(1F);
                sticker.setScaleY(1F);

                final RectF noseRect = new RectF(centreX - bitmap.getWidth() / 2, centreY - bitmap.getHeight() / 2,
                        centreX + bitmap.getWidth() / 2, centreY + bitmap.getHeight() / 2);

                photoView.addStickerInRect(GhostActivity.this, noseRect);

                photoView.invalidate();
            }
        }
    }

    /**
     * Ear ring stickers use earRingRects, whose rect was shifted left by half its width during
     * detection, together with the plain fit scale.
     */
    private void updateEarRings(final int resource, final boolean isCentre) {
        // first, get rid of existing sticker(s)
        photoView.removeStickersByResId(earRingResId);
        earRingResId = resource;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), earRingResId);
        StickerTransform previousTransform = null;

        if (earRingSticker != null) {
            StickerTransform transform = new StickerTransform();

            photoView.captureTransform(earRingSticker, transform);
            previousTransform = earRingSticker.getTransform();
        }

        if (bitmap != null) {
            Resources res = getResources();
            if (earRingRects.size() > 0) {

                for (int i = 0; i < earRingRects.size(); i++) {
                    earRingSticker = new BitmapSticker(bitmap, res);
                    earRingSticker.setResId(earRingResId);
                    photoView.addSticker(earRingSticker);

                    final RectF earRingRect = earRingRects.get(i);

                    float scaleWidth = earRingRect.width() / bitmap.getWidth();
                    float scaleHeight = earRingRect.height() / bitmap.getHeight();
                    float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;

                    earRingSticker.setScaleX(scale);
                    earRingSticker.setScaleY(scale);

                    earRingSticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                    earRingSticker.setCloseIcon(BitmapFactory.decodeResource(
                            GhostActivity.this.getResources(), R.drawable.btn_close_normal));

                    photoView.addStickerInRect(GhostActivity.this, earRingRect);

                    earRingSticker.setAngle(faceAngles.get(i) / 60F);

                    if (previousTransform != null) {
                        earRingSticker.applyTransform(previousTransform);

                        // now set this as the starting point
                        earRingSticker.setTransform(previousTransform);
                    }
                    // force invalidate
                    photoView.invalidate();
                }
            } else {
                BitmapSticker sticker = new BitmapSticker(bitmap, res);
                sticker.setResId(earRingResId);
                photoView.addSticker(sticker);

                sticker.setBorderColor(ContextCompat.getColor(GhostActivity.this, R.color.colorAccent));
                sticker.setCloseIcon(BitmapFactory.decodeResource(
                        GhostActivity.this.getResources(),
                        R.drawable.btn_close_normal));

                int centreX;
                int centreY;

                if (isCentre) {
                    centreX = viewWidth / 2;
                    centreY = viewHeight / 2;
                } else {
                    centreX = photoView.getWidth() / 2;
                    centreY = photoView.getHeight() / 2;
                }

                sticker.setScaleX(1F);
                sticker.setScaleY(1F);

                final RectF earRingRect = new RectF(centreX - bitmap.getWidth() / 2, centreY - bitmap.getHeight() / 2,
                        centreX + bitmap.getWidth() / 2, centreY + bitmap.getHeight() / 2);

                photoView.addStickerInRect(GhostActivity.this, earRingRect);
                photoView.invalidate();
            }
        }
    }

    /**
     * Returns the resource ID of a uniformly random entry, creating a new Random on each call. An
     * empty array makes nextInt throw IllegalArgumentException.
     */
    private int pickRandomStyle(StickerItem[] styles) {
        return styles[new Random().nextInt(styles.length)].getResId();
    }
}
