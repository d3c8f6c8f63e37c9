/*
 * Checks GhostActivity end to end under Robolectric, with one group of tests per user job. Each
 * test starts the activity from an Intent and inspects GhostPhotoView, the tabs and pager,
 * dialogs, toasts and the pictures folder. AsyncTasks go to a paused executor, so start and save
 * call settle to run main-thread and background work in turn until the activity is at rest. Test
 * pictures are generated on the fly, with or without the skin-coloured oval, so face detection has
 * a known answer.
 */
package com.pelrario.makemeghost;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelrario.makemeghost.stickerselectionfragment.model.EyeStyles;
import com.pelrario.makemeghost.stickerselectionfragment.model.MouthStickers;
import com.pelrario.makemeghost.stickerselectionfragment.model.StickerItem;
import com.pelrario.makemeghost.stickerselectionfragment.sticker.BitmapSticker;
import com.pelrario.makemeghost.stickerselectionfragment.view.GhostPhotoView;
import com.pelrario.makemeghost.util.StickerCatalog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of GhostActivity, started as a caller starts it: an Intent with imgPath and isGallery.
 * The test pictures are 600 x 400; the face-like shape is an oval filling FACE on a plain
 * background.
 */
@RunWith(RobolectricTestRunner.class)
public class GhostActivityTest {

    /**
     * In picture pixels; toView maps it into view coordinates for comparison.
     */
    private static final RectF FACE = new RectF(190, 50, 410, 350);
    private static final int SKIN = Color.rgb(230, 180, 150);

    /**
     * Holds AsyncTask work until settle calls runAll, so no background job runs in the middle of
     * an assertion.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<GhostActivity> controller;
    private GhostActivity activity;
    private GhostPhotoView photoView;

    @Before
    public void setUp() {
        // Set before any activity is built, so that every AsyncTask of every test queues here.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    // ---- job 1: open a photo

    @Test
    public void opensPictureFittedToView() throws IOException {
        start(picture(true), true);
        Bitmap shown = photoView.getSavedBitmap();
        // The picture must fill the view's width, fit its height and keep 3:2 within 0.01. This
        // also makes the photo's left offset zero, which the save test relies on.
        assertEquals(photoView.getWidth(), shown.getWidth());
        assertTrue(shown.getHeight() <= photoView.getHeight());
        assertEquals(600F / 400F, (float) shown.getWidth() / shown.getHeight(), 0.01F);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreadableFileToastsAndFinishes() throws IOException {
        // Text saved under an image extension, so only decoding, not the file name, can reject it.
        File text = File.createTempFile("notes", ".png");
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        start(text.getPath(), true);
        assertEquals(activity.getString(R.string.not_supported_file), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    // ---- job 2: find the face and dress it

    @Test
    public void faceGetsMouthCheekEyesAndNoseInsideIt() throws IOException {
        start(picture(true), true);
        // A found face gets four stickers, and each one's turned-art bounding box must lie wholly
        // inside the face oval's rect.
        assertEquals(4, photoView.getImages().size());
        List<Integer> parts = new ArrayList<>();
        RectF face = toView(FACE);
        for (BitmapSticker sticker : photoView.getImages()) {
            // categoryOf gives the StickerCatalog row, used here as the face part: 4 is mouth, 5
            // cheeks, 2 eye and 3 nose.
            parts.add(categoryOf(sticker.getResId()));
            RectF bounds = bounds(sticker);
            assertTrue(bounds + " in " + face, face.contains(bounds));
        }
        // mouth, cheek, eye and nose, in the order GhostActivity places them
        assertEquals(Arrays.asList(4, 5, 2, 3), parts);
    }

    @Test
    public void plainPictureToastsNoFace() throws IOException {
        start(picture(false), true);
        // A picture without the oval must toast and place nothing.
        assertEquals(activity.getString(R.string.face_not_detected_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(photoView.getImages().isEmpty());
    }

    @Test
    public void placementRules() {
        // get() without setup gives an activity that was never created, which is enough for
        // calling its placement helpers directly.
        GhostActivity ghost = Robolectric.buildActivity(GhostActivity.class).get();
        // The point (0, 100) must give an angle of 0, and (100, 100), on the diagonal, must give
        // -45.
        assertEquals(0F, ghost.computeFaceAngle(new PointF(0, 100)), 0.001F);
        assertEquals(-45F, ghost.computeFaceAngle(new PointF(100, 100)), 0.001F);

        RectF rect = new RectF(100, 100, 200, 140);
        // 106.6 and 84.6 are the bounds of a 100 x 40 rect turned 30 degrees about its centre: 100
        // cos 30 + 40 sin 30 and 100 sin 30 + 40 cos 30.
        ghost.computeStickerMatrix(100, 40, rect, 30, rect.centerX(), rect.centerY()).mapRect(rect);
        assertEquals(106.6F, rect.width(), 0.1F);
        assertEquals(84.6F, rect.height(), 0.1F);

        // There are 81 points. The first 63 sit on (50, 50); 63 to 80 are 18 points, 20 degrees
        // apart, on an ellipse of radii 40 and 30 round it. The outline's bounds must hold each of
        // those 18.
        PointF[] landmarks = new PointF[81];
        for (int i = 0; i < landmarks.length; i++) {
            double turn = i * 2 * Math.PI / 18;
            landmarks[i] = i < 63 ? new PointF(50, 50) : new PointF(50 + (float) (40 * Math.cos(turn)), 50 + (float) (30 * Math.sin(turn)));
        }
        RectF outline = new RectF();
        ghost.buildOutlinePath(landmarks).computeBounds(outline, true);
        for (int i = 63; i <= 80; i++) {
            assertTrue("landmark " + i, outline.contains(landmarks[i].x, landmarks[i].y));
        }
    }

    // ---- job 3: browse sticker groups

    @Test
    public void tabsAndPagesFollowEachOther() throws IOException {
        start(picture(false), true);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The tab count, the catalog rows and the pager pages must all equal the length of the
        // CRAZY_HAIR_TYPE array.
        int count = activity.getResources().getStringArray(R.array.CRAZY_HAIR_TYPE).length;
        assertEquals(count, tabs.getTabCount());
        assertEquals(count, StickerCatalog.groups.length);
        assertEquals(count, pager.getAdapter().getCount());

        // Selecting tab 4 must move the pager to page 4, which shows the mouth group; the reverse
        // direction is checked after.
        tabs.getTabAt(4).select();
        // idle lets the tab listener and the pager run their posted work.
        idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(MouthStickers.STYLES.length, page(4).getCount());

        pager.setCurrentItem(2);
        idle();
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    // ---- job 4: put on a sticker

    @Test
    public void gridPickReplacesMouthWhereTheOldOneStood() throws IOException {
        start(picture(true), true);
        // Element 0 is the mouth, per the placement order checked above. Its centre is nudged by
        // (7, -5) and it is turned 0.3 rad, so the replacement has to copy the current pose rather
        // than one recomputed from the face.
        BitmapSticker old = photoView.getImages().get(0);
        old.setCenter(old.getCenterX() + 7, old.getCenterY() - 5);
        old.setAngle(0.3F);

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(4).select();
        idle();
        GridView grid = page(4);
        // Picks the mouth style the old sticker is not, so the click is a real replacement.
        int pick = MouthStickers.STYLES[0].getResId() == old.getResId() ? 1 : 0;
        // performItemClick fires the grid's item click listener, which reaches the activity
        // through onStickerItemSelected.
        grid.performItemClick(grid.getChildAt(pick), pick, pick);

        // The count is unchanged and the new mouth is last in the list, so it is drawn on top.
        assertEquals(4, photoView.getImages().size());
        BitmapSticker mouth = photoView.getImages().get(3);
        assertEquals(MouthStickers.STYLES[pick].getResId(), mouth.getResId());
        assertFalse(photoView.getImages().contains(old));
        assertEquals(old.getCenterX(), mouth.getCenterX(), 0.001F);
        assertEquals(old.getCenterY(), mouth.getCenterY(), 0.001F);
        assertEquals(old.getScaleX(), mouth.getScaleX(), 0.001F);
        assertEquals(0.3F, mouth.getAngle(), 0.001F);
    }

    @Test
    public void hairTypesShareOneSlotAndPicksWithoutFaceAreCentred() throws IOException {
        start(picture(false), true);
        // A short hair pick followed by a long hair pick must leave a single sticker, the later
        // one.
        activity.onStickerItemSelected(StickerCatalog.groups[0][0]);
        activity.onStickerItemSelected(StickerCatalog.groups[1][1]);
        assertEquals(1, photoView.getImages().size());
        assertEquals(StickerCatalog.groups[1][1].getResId(), photoView.getImages().get(0).getResId());

        activity.onStickerItemSelected(MouthStickers.STYLES[1]);
        BitmapSticker mouth = photoView.getImages().get(1);
        // With no face found, a pick is centred on the view.
        assertEquals(photoView.getWidth() / 2, mouth.getCenterX(), 0.001F);
        assertEquals(photoView.getHeight() / 2, mouth.getCenterY(), 0.001F);
    }

    // ---- job 5: select and move a sticker

    @Test
    public void tapSelectsOneDragMovesSpreadScales() throws IOException {
        start(picture(true), true);
        // Element 3 is the nose, placed last and so topmost for hit tests.
        BitmapSticker nose = photoView.getImages().get(3);
        float x = nose.getCenterX();
        float y = nose.getCenterY();

        // A tap is a DOWN and an UP at one point, so the view reports it through onStickerTapped.
        tap(x, y);
        for (BitmapSticker sticker : photoView.getImages()) {
            assertEquals(sticker == nose, sticker.isSelected());
        }
        // (2, 2) lies off every sticker, so the tap reports null and the selection must clear.
        tap(2, 2);
        for (BitmapSticker sticker : photoView.getImages()) {
            assertFalse(sticker.isSelected());
        }

        touch(MotionEvent.ACTION_DOWN, x, y);
        // A move of hypot(30, 20) = 36 px, which must exceed the touch slop for the drag to count;
        // the centre then moves by exactly (30, 20).
        touch(MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(MotionEvent.ACTION_UP, x + 30, y + 20);
        assertEquals(x + 30, nose.getCenterX(), 0.001F);
        assertEquals(y + 20, nose.getCenterY(), 0.001F);
        // A drag alone must not select.
        assertFalse(nose.isSelected());

        float scale = nose.getScaleX();
        x += 30;
        y += 20;
        // A pinch about the moved centre. The fingers start 10 px apart and end 20 px apart, so
        // the factor is 2; both stay on one horizontal line, so the angle is unchanged.
        touch(MotionEvent.ACTION_DOWN, x - 5, y);
        // Pointer index 1 shifted into the action marks the second finger as the one landing.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 5, y, x + 5, y);
        touch(MotionEvent.ACTION_MOVE, x - 10, y, x + 10, y);
        // The view has no case for POINTER_UP; the final UP is what reports the change.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 10, y);
        touch(MotionEvent.ACTION_UP, x - 10, y);
        assertEquals(2 * scale, nose.getScaleX(), 0.001F);
        assertEquals(2 * scale, nose.getScaleY(), 0.001F);
    }

    @Test
    public void tapInATurnedStickersCornerHitsIt() throws IOException {
        start(picture(false), true);
        // With no face, the eye lands at the view centre in its default pose.
        activity.onStickerItemSelected(EyeStyles.STYLES[0]);
        BitmapSticker eye = photoView.getImages().get(0);
        eye.setAngle((float) (Math.PI / 4));
        // 70 px along the turned long side: 49.5 px below the centre, outside the unturned 40 px height
        float x = eye.getCenterX() + 49.5F;
        float y = eye.getCenterY() + 49.5F;
        tap(x, y);
        // Only an inverse-matrix hit test finds this point; the unturned box does not hold it.
        assertTrue(eye.isSelected());
    }

    // ---- job 6: delete a sticker

    @Test
    public void closeIconAsksAndYesDeletesNoKeeps() throws IOException {
        start(picture(true), true);
        BitmapSticker nose = photoView.getImages().get(3);

        // The first tap selects the nose and the second hits its close icon, which is only live on
        // a selected sticker.
        AlertDialog dialog = tapCloseIcon(nose);
        assertEquals(activity.getString(R.string.delete_confirm_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No must keep the sticker.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(photoView.getImages().contains(nose));

        // Yes must remove that one sticker out of the four.
        tapCloseIcon(nose).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(photoView.getImages().contains(nose));
        assertEquals(3, photoView.getImages().size());
    }

    // ---- job 7: save the picture

    @Test
    public void saveWritesThePhotoWithItsStickersAndNoBorder() throws IOException {
        start(picture(true), true);
        BitmapSticker nose = photoView.getImages().get(3);
        // The nose is selected before saving so that the scan below shows the frame is not
        // written.
        tap(nose.getCenterX(), nose.getCenterY());
        assertTrue(nose.isSelected());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // settle runs SaveImageTask's background write and then its toast.
        settle();
        File[] files = pictures().listFiles();
        assertEquals(1, files.length);
        assertEquals(activity.getString(R.string.image_saved, files[0].getPath()), ShadowToast.getTextOfLatestToast());

        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        Bitmap shown = photoView.getSavedBitmap();
        // The file must have the size of the shown photo.
        assertEquals(shown.getWidth(), saved.getWidth());
        assertEquals(shown.getHeight(), saved.getHeight());
        // The left offset is zero because the photo fills the width; the top offset is the view's
        // centring gap.
        int top = (photoView.getHeight() - saved.getHeight()) / 2;
        // The nose art is taken as 60 x 80, so (30, 40) is its centre pixel. A sticker's matrix
        // maps its art centre to its own centre whatever its scale and turn.
        int noseColour = BitmapFactory.decodeResource(activity.getResources(), nose.getResId()).getPixel(30, 40);
        assertEquals(noseColour, saved.getPixel((int) nose.getCenterX(), (int) nose.getCenterY() - top));
        int accent = ContextCompat.getColor(activity, R.color.colorAccent);
        // A full scan: no pixel may be the accent colour, which the test treats as the frame
        // colour.
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                assertNotEquals(accent, saved.getPixel(x, y));
            }
        }
    }

    @Test
    public void saveWithNothingLoadedToastsAndWritesNothing() {
        // No path and not from the gallery, so nothing is loaded.
        start(null, false);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        settle();
        assertEquals(activity.getString(R.string.unable_to_save), ShadowToast.getTextOfLatestToast());
        File[] files = pictures().listFiles();
        // The folder may not exist, in which case listFiles returns null.
        assertTrue(files == null || files.length == 0);
    }

    // ---- job 8: leave

    @Test
    public void backAndUpArrowFinish() throws IOException {
        start(picture(false), true);
        // Back must finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The first instance is torn down before a second one is started.
        controller.pause().stop().destroy();

        start(picture(false), true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ImageButton up = null;
        // The toolbar's up arrow is an ImageButton child; the loop keeps the last such child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) toolbar.getChildAt(i);
            }
        }
        assertNotNull(up);
        // The up arrow must also finish the activity, and the instance must then be destroyed.
        up.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    // ---- helpers

    private String picture(boolean face) throws IOException {
        // A 600 x 400 blue background, with the skin oval over FACE when face is true, saved as a
        // lossless PNG temp file.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        if (face) {
            Paint paint = new Paint();
            paint.setColor(SKIN);
            new Canvas(bitmap).drawOval(FACE, paint);
        }
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private void start(String path, boolean isGallery) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GhostActivity.class)
                .putExtra("imgPath", path)
                .putExtra("isGallery", isGallery);
        // setup runs the activity through create, start, postCreate, resume and visible; settle
        // then drains any load or detection work before the view is looked up.
        controller = Robolectric.buildActivity(GhostActivity.class, intent).setup();
        activity = controller.get();
        settle();
        photoView = activity.findViewById(R.id.photoView);
    }

    private void settle() {
        // Three rounds of main looper followed by background work let posted and chained AsyncTask
        // work finish.
        for (int i = 0; i < 3; i++) {
            idle();
            background.runAll();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File pictures() {
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    private GridView page(int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // instantiateItem returns the fragment the pager already made for that position; its view
        // is the grid built in onCreateView.
        Fragment fragment = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
        return (GridView) fragment.getView();
    }

    /** The FACE rect of the picture, in the view's coordinates. */
    private RectF toView(RectF rect) {
        Bitmap shown = photoView.getSavedBitmap();
        Matrix matrix = new Matrix();
        // The same fit the view uses: scale picture pixels to the shown size, then shift by the
        // centring gaps, halved as integers.
        matrix.setScale(shown.getWidth() / 600F, shown.getHeight() / 400F);
        matrix.postTranslate((photoView.getWidth() - shown.getWidth()) / 2, (photoView.getHeight() - shown.getHeight()) / 2);
        RectF mapped = new RectF(rect);
        matrix.mapRect(mapped);
        return mapped;
    }

    private RectF bounds(BitmapSticker sticker) {
        // Decodes the art only to learn its size; mapRect of the turned rect gives its
        // axis-aligned bounds.
        Bitmap art = BitmapFactory.decodeResource(activity.getResources(), sticker.getResId());
        RectF bounds = new RectF(0, 0, art.getWidth(), art.getHeight());
        sticker.getMatrix().mapRect(bounds);
        return bounds;
    }

    private static int categoryOf(int resId) {
        for (int group = 0; group < StickerCatalog.groups.length; group++) {
            for (StickerItem item : StickerCatalog.groups[group]) {
                if (item.getResId() == resId) {
                    return group;
                }
            }
        }
        // Artwork that is in no group gives -1.
        return -1;
    }

    private AlertDialog tapCloseIcon(BitmapSticker sticker) {
        tap(sticker.getCenterX(), sticker.getCenterY());
        // Taken as the nose art's box. Its top right corner, mapped through the sticker, is where
        // BitmapSticker draws and tests the close icon.
        RectF box = new RectF(0, 0, 60, 80);
        float[] corner = {box.right, box.top};
        sticker.getMatrix().mapPoints(corner);
        tap(corner[0], corner[1]);
        // Runs queued main-thread work so the dialog is showing before it is fetched.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Builds and dispatches one MotionEvent from x, y pairs; pointer i gets id i.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are 0 and precision is 1; there is no meta state, button state,
        // device, edge flag, source or flag.
        photoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
