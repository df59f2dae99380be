/*
 * Checks how the app's item content manager keeps item files on disk and item rows in the database
 * in step. The first test lets launch() install the bundled filter list and its thumbnails, then
 * reads the filters back by position and id. The second test builds rows and files by hand with
 * row() and file(), then checks what each check method reports. The methods never clean up, so
 * each test relies on the harness starting it from a fresh app state.
 */
package com.zendaza.argo;

import android.content.ContentValues;

import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.Utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static com.zendaza.argo.Others.ItemContentManager.EMOTICON_DIR;
import static com.zendaza.argo.Others.ItemContentManager.FILTER_DIR;
import static com.zendaza.argo.Others.ItemContentManager.OVERLAY_DIR;
import static com.zendaza.argo.Others.ItemContentManager.STICKER_DIR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest extends AppHarness {

    /**
     * mkdirs() creates any missing parent folders. The single byte only makes the file exist,
     * because the checks below look at names and never at content.
     */
    private static void file(String dir, String name) throws IOException {
        new File(dir).mkdirs();
        Files.write(new File(dir, name).toPath(), new byte[]{1});
    }

    /**
     * The title simply repeats the itemId. The type string is what puts each row in the overlay,
     * sticker or emoticon results checked below.
     */
    private static void row(String itemId, String type) {
        ContentValues values = new ContentValues();
        values.put("itemId", itemId);
        values.put("title", itemId);
        values.put("type", type);
        DBHelper.getInstance().getWritableDatabase().insert("FilterItemTable", null, values);
    }

    @Test
    public void startCopiesTheFilterListAndUnzipsItsThumbnails() {
        // launch() must run first, because the filter list file and the unpacked THUMBNAIL folder
        // exist only after the app has started.
        launch();
        assertTrue(new File(FILTER_DIR, "videofilters.argo").isFile());
        // The thumbnail zip is gone once it has been unpacked, and the extracted folder holds one
        // entry for each of the 18 filters.
        assertFalse(new File(FILTER_DIR, "videofilters_thumb.zip").exists());
        assertEquals(18, new File(FILTER_DIR, "THUMBNAIL").list().length);

        ItemContentManager items = ItemContentManager.getInstance();
        assertEquals(18, items.getFilterList().size());
        // Position 9 is the tenth filter in list order, so a reordered filter list file breaks
        // this line.
        assertEquals("Polaroid", items.getFilterList().get(9).getTitle());
        assertEquals(ItemContentManager.FilterType.EARLYBIRD, items.getFilterTitle("F009"));
        assertEquals(ItemContentManager.FilterType.NONE, items.getFilterTitle("F000"));
        assertNull(items.getFilterTitle("F999"));
    }

    @Test
    public void itemChecksMatchStoredRowsWithFilesOnDisk() throws IOException {
        launch();
        ItemContentManager items = ItemContentManager.getInstance();
        // Before any rows or files exist, the overlay check returns an empty list rather than
        // null.
        assertTrue(items.checkOverlayContent().isEmpty());
        assertTrue(items.checkThumbnail(ItemContentManager.ITEM_OVERLAY));
        assertTrue(items.checkThumbnail(ItemContentManager.ITEM_FILTER));

        // o2 goes in before o1 so the expected ["o2", "o1"] below shows the results follow row
        // order, not name order.
        row("o2", "OVERLAY");
        row("o1", "OVERLAY");
        row("s1", "STICKER");
        row("e1", "EMOTICON");
        row("e2", "EMOTICON");
        file(OVERLAY_DIR + "/CONTENT", "o1.png");
        file(OVERLAY_DIR + "/CONTENT", "o2.webp");
        file(OVERLAY_DIR + "/CONTENT", "o3.png");
        file(OVERLAY_DIR + "/THUMBNAIL", "o1_t.png");
        file(STICKER_DIR + "/CONTENT", "s1.png");
        file(STICKER_DIR + "/CONTENT", "s2.png");
        file(EMOTICON_DIR + "/THUMBNAIL", "e2_t.png");
        file(EMOTICON_DIR + "/CONTENT", "zeta.webp");
        file(EMOTICON_DIR + "/CONTENT", "alpha.webp");
        file(EMOTICON_DIR + "/CONTENT", "beta.png");

        assertEquals(List.of("o2", "o1"), items.checkOverlayContent());
        assertFalse(items.checkThumbnail(ItemContentManager.ITEM_OVERLAY));
        // s2.png has a file but no row, so only s1 is reported. Stored rows that have a content
        // file of any extension count, which is why o2.webp counts for o2.
        assertEquals(List.of("s1"), items.checkStickerContent());
        assertEquals(List.of("e2"), items.getEmoticonThumbnail());
        // Only the .webp files come back, sorted and without extension. beta.png is left out, and
        // rows e1 and e2 play no part here.
        assertEquals(List.of("alpha", "zeta"), items.checkEmoticonContent());
        // findContent looks at disk alone, so o3 is found although it has no row. findThumbnail
        // expects the "<id>_t" name, which exists for o1 but not for o2.
        assertTrue(items.findContent(ItemContentManager.ITEM_OVERLAY, "o3"));
        assertTrue(items.findThumbnail(ItemContentManager.ITEM_OVERLAY, "o1"));
        assertFalse(items.findThumbnail(ItemContentManager.ITEM_OVERLAY, "o2"));

        assertTrue(items.checkStickerContent2().isEmpty());
        // The sticker list names s2, which has a content file, and s9, which does not. So only s2
        // is reported.
        Files.writeString(new File(STICKER_DIR, "stickers.argo").toPath(),
                "[{\"itemId\":\"s2\",\"title\":\"Two\"},{\"itemId\":\"s9\",\"title\":\"Nine\"}]");
        assertEquals(List.of("s2"), items.checkStickerContent2());
        // Once a second .argo file sits beside stickers.argo in the folder, the same call reports
        // nothing.
        file(STICKER_DIR, "more.argo");
        assertTrue(items.checkStickerContent2().isEmpty());
    }
}
