/*
 * Manages on-device storage for downloadable items such as filters, overlays, stickers and
 * emoticons, and reports which item ids are present on disk. init must be called once before the
 * other methods: it stores the Context, builds a per-type directory tree with CONTENT and
 * THUMBNAIL subfolders, then copies the bundled filter thumbnail zip and filter list from app
 * assets into the filter folder and unzips the thumbnails. Presence checks strip the extension
 * from each file name and compare the result with item ids taken either from DBHelper records or
 * from a JSON list file parsed with Gson. Filter lookups read that JSON list and map a display
 * title to a FilterType.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemContentManager {
    // item type
    public static final String ITEM_FILTER = "FILTER";
    /**
     * Each item type string also serves as the folder name for that type under the download
     * storage path, and findFile and checkThumbnail switch on these values.
     */
    public static final String ITEM_OVERLAY = "OVERLAY";
    public static final String ITEM_STICKER = "STICKER";
    public static final String ITEM_TIME_STICKER = "TIME_STICKER";
    public static final String ITEM_EMOTICON = "EMOTICON";
    public static final String ITEM_GIFT = "GIFT";

    // DIR
    public static final String FILTER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_FILTER;
    /**
     * makeBaseDir creates the filter, overlay, sticker and emoticon folders. The time-sticker and
     * gift paths are only built as strings here.
     */
    public static final String OVERLAY_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_OVERLAY;
    public static final String STICKER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_STICKER;
    public static final String TIME_STICKER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_TIME_STICKER;
    public static final String EMOTICON_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_EMOTICON;
    public static final String GIFT_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_GIFT;

    // SUBDIR
    public static final String TYPE_THUMBNAIL = "THUMBNAIL";
    /**
     * CONTENT holds the item files themselves. THUMBNAIL holds preview images, whose base names
     * end in "_t".
     */
    public static final String TYPE_CONTENT = "CONTENT";

    /**
     * The shared instance is created lazily by getInstance. The public constructor can still make
     * separate instances that do not share it.
     */
    private volatile static ItemContentManager mInstance = null;
    private final String TAG = getClass().getName();
    /**
     * Set by init. moveContentFromAsset reads assets through it, so init must run before anything
     * that depends on the copied filter files.
     */
    private Context context;
    /**
     * Searched by checkItemInOverlayDir. The sticker and emoticon lists below are searched by
     * their own helpers in the same way.
     */
    private ArrayList<String> overlayIdList;
    private ArrayList<String> stickerIdList;
    private ArrayList<String> emoticonIdList;
    /**
     * Asset name of the filter thumbnail archive. It is copied into FILTER_DIR and unzipped into
     * FILTER_DIR/THUMBNAIL, after which the copied zip is deleted.
     */
    private final String filterThumbName = "videofilters_thumb.zip";
    /**
     * Asset name of the filter list, a JSON array of item objects. getFilterList and
     * getFilterTitle read it from FILTER_DIR.
     */
    private final String filterListName = "videofilters.argo";
    /**
     * getFilterTitle returns this when a matching item's title has no entry in
     * convertFilterNameToType.
     */
    public static final FilterType DefaultFilterType = FilterType.NONE;

    public ItemContentManager() {}

    /**
     * Returns the single shared instance and creates it on first use. The caller must still call
     * init with a Context before using the file methods.
     */
    public static ItemContentManager getInstance() {
        if (mInstance == null) {
            mInstance = new ItemContentManager();
        }
        return mInstance;
    }

    /**
     * Order matters here: the folder tree has to exist before moveContentFromAsset writes into
     * FILTER_DIR.
     */
    public void init(Context context) {
        this.context = context;
        makeBaseDir();
        // assets에서 다운로드 폴더로 필터 데이터 이동
        moveContentFromAsset();
    }

    /**
     * mkdir creates only one level, so the base folder is made first and the per-type folders are
     * made under it afterwards.
     */
    private void makeBaseDir() {
        File baseDir = new File(ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH);
        if (!baseDir.exists())
            baseDir.mkdir();

        createContentAndThumbnailDir(FILTER_DIR);
        createContentAndThumbnailDir(OVERLAY_DIR);
        createContentAndThumbnailDir(STICKER_DIR);
        createContentAndThumbnailDir(EMOTICON_DIR);
    }

    /**
     * Creates the type folder first and then its CONTENT and THUMBNAIL children, since each mkdir
     * needs its parent to exist. Folders that already exist are left untouched.
     */
    private void createContentAndThumbnailDir(String dir) {
        // item dir
        File dirFile = new File(dir);
        if (!dirFile.exists())
            dirFile.mkdir();
        // contentDir
        File oContentDir = new File(dir, TYPE_CONTENT);
        if (!oContentDir.exists())
            oContentDir.mkdir();
        // thumbnailDir
        File oThumbnailDir = new File(dir, TYPE_THUMBNAIL);
        if (!oThumbnailDir.exists())
            oThumbnailDir.mkdir();
    }

    /**
     * item type dir안에 thumbnail dir이 비어있는지 체크하는 로직
     */
    public boolean checkThumbnail(String type) {
        // true means "no thumbnails found". It stays true for ITEM_FILTER and for any other type
        // not listed in the switch, because targetDir then remains null.
        boolean flag = true;
        String targetDir = null;
        switch (type) {
            case ITEM_OVERLAY:
                targetDir = OVERLAY_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_STICKER:
                targetDir = STICKER_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_TIME_STICKER:
                targetDir = TIME_STICKER_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_EMOTICON:
                targetDir = EMOTICON_DIR + File.separator + TYPE_THUMBNAIL;
                break;
        }
        if (targetDir != null) {
            File targetDirFile = new File(targetDir);
            try {
                // list() returns null when the folder is missing or is not a directory. Building
                // the list from null throws a NullPointerException, which is caught here, so a
                // missing folder also returns true.
                ArrayList<String> thumbFiles = new ArrayList<>(Arrays.asList(targetDirFile.list()));
                if (thumbFiles.size() != 0) {
                    flag = false;
                }
            }catch(NullPointerException ne){
                ne.printStackTrace();
            }

        }
        return flag;
    }

    /**
     * Returns the overlay ids that appear both in the DB records and as a file in OVERLAY/CONTENT,
     * in DB order. For example, DB ids [a, b, c] and files a.png and c.mp4 give [a, c]. If the
     * overlay folder is missing, it is created and an empty list is returned.
     */
    public ArrayList<String> checkOverlayContent() {
        ArrayList<String> itemList = new ArrayList();
        File fileStoreDir = new File(OVERLAY_DIR);
        if (fileStoreDir.exists()) {
            if (fileStoreDir.isDirectory()) {
//                로컬 db ex)  [id1, id2, id3]
//                전체리스트 [{id1,title,type,detail}, {id2,title,type,detail} {id3,title,type,detail}]

                // db에 컨텐츠가 없으면 현재 보유 컨텐츠와 매칭할 필요 x, item 전부 false
                ArrayList<FilterItemElement> dbItemList = DBHelper.getInstance().getFilterItemElementList(ITEM_OVERLAY);
                if (!dbItemList.isEmpty()) {
                    // db에 컨텐츠 있을 경우는 현재 보유 컨텐츠와 current values 값 매칭필요

                    // 최초 콘텐츠 다운 받기전에는 해당 content dir이 없는 상태, 콘텐츠 다운 시작시 아래 디렉토리부터 생성해야함
                    File contentFileDir = new File(fileStoreDir, TYPE_CONTENT);
                    if (!contentFileDir.exists()) {
                        contentFileDir.mkdir();
                    }
                    // Every name here is expected to have an extension. For a name without a dot,
                    // lastIndexOf returns -1 and substring throws.
                    ArrayList<String> contentList = new ArrayList(Arrays.asList(contentFileDir.list()));
                    for (int i = 0; i < contentList.size(); i++) {
                        String temp = contentList.get(i);
                        // Only the last extension is removed: "a.b.png" becomes "a.b", which is
                        // then compared with the ids.
                        temp = temp.substring(0, temp.lastIndexOf("."));
                        contentList.set(i, temp);
                    }

                    for (int i = 0; i < dbItemList.size(); i++) {
                        String itemId = dbItemList.get(i).getItemId();
                        if (contentList.contains(itemId)) {
                            itemList.add(itemId);
                        }
                    }
                }
            }
        } else {
            boolean isSuccessedMakeOverlayDir = fileStoreDir.mkdir();
            CustomLog.v(TAG, "overlay dir making successed ? " + isSuccessedMakeOverlayDir);
        }

        return itemList;
    }

    /**
     * Same matching as checkOverlayContent, applied to DB sticker records and the STICKER/CONTENT
     * files.
     */
    public ArrayList<String> checkStickerContent() {
        ArrayList<String> resultList = new ArrayList();
        File fileStoreDir = new File(STICKER_DIR);
        if (fileStoreDir.exists()) {
            if (fileStoreDir.isDirectory()) {
//                로컬 db ex)  [id1, id2, id3]
//                전체리스트 [{id1,title,type,detail}, {id2,title,type,detail} {id3,title,type,detail}]
                ArrayList<FilterItemElement> dbItemList = DBHelper.getInstance().getFilterItemElementList(ITEM_STICKER);
                if (!dbItemList.isEmpty()) {
                    File contentFileDir = new File(fileStoreDir, TYPE_CONTENT);
                    if (!contentFileDir.exists()) {
                        contentFileDir.mkdir();
                    }
                    ArrayList<String> contentList = new ArrayList(Arrays.asList(contentFileDir.list()));
                    for (int i = 0; i < contentList.size(); i++) {
                        String temp = contentList.get(i);
                        temp = temp.substring(0, temp.lastIndexOf("."));
                        contentList.set(i, temp);
                    }

                    for (int i = 0; i < dbItemList.size(); i++) {
                        String itemId = dbItemList.get(i).getItemId();
                        if (contentList.contains(itemId)) {
                            resultList.add(itemId);
                        }
                    }
                }
            }
        } else {
            boolean isSuccessedMakeOverlayDir = fileStoreDir.mkdir();
            CustomLog.v(TAG, "overlay dir making successed ? " + isSuccessedMakeOverlayDir);
        }
        return resultList;
    }


    /**
     * Matches DB emoticon ids against the THUMBNAIL file names rather than CONTENT. It returns
     * null when DB records exist but THUMBNAIL is missing, and an empty list when the emoticon
     * folder is missing or the DB has no records.
     */
    public ArrayList<String> getEmoticonThumbnail() {
        ArrayList<String> resultList = new ArrayList();
        File fileStoreDir = new File(EMOTICON_DIR);
        if (fileStoreDir.exists()) {
            if (fileStoreDir.isDirectory()) {
//                로컬 db ex)  [id1, id2, id3]
//                전체리스트 [{id1,title,type,detail}, {id2,title,type,detail} {id3,title,type,detail}]
                ArrayList<FilterItemElement> dbItemList = DBHelper.getInstance().getFilterItemElementList(ITEM_EMOTICON);
                if (!dbItemList.isEmpty()) {
                    File thumbnailFileDir = new File(fileStoreDir, TYPE_THUMBNAIL);
                    if (!thumbnailFileDir.exists()) {
                        return null;
                    }
                    ArrayList<String> thubmnailList = new ArrayList(Arrays.asList(thumbnailFileDir.list()));
                    for (int i = 0; i < thubmnailList.size(); i++) {
                        String temp = thubmnailList.get(i);
                        temp = temp.substring(0, temp.lastIndexOf("."))
                                .replaceAll("_t$", "");
                        thubmnailList.set(i, temp);
                    }

                    for (int i = 0; i < dbItemList.size(); i++) {
                        String itemId = dbItemList.get(i).getItemId();
                        if (thubmnailList.contains(itemId)) {
                            resultList.add(itemId);
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Lists the emoticon content files without consulting the DB. It keeps names containing
     * ".webp", strips their extension, and sorts them.
     */
    public ArrayList<String> checkEmoticonContent() {
        ArrayList<String> list = new ArrayList();
        File fileStoreDir = new File(EMOTICON_DIR + File.separator + TYPE_CONTENT);
        // The filter tests contains rather than a suffix, so a name like "x.webp.bak" also passes
        // and becomes "x.webp" after stripping.
        String[] emoticonList = fileStoreDir.list((dir, name) -> name.contains(".webp"));
        for (String fileName : emoticonList) {
            list.add(fileName.substring(0, fileName.lastIndexOf(".")));
        }
        // A Collator for the default locale sorts in locale-aware order instead of by raw char
        // code.
        Collections.sort(list, new Comparator<String>() {
            private Collator collator = Collator.getInstance();
            @Override
            public int compare(String lhs, String rhs) {
                return collator.compare(lhs, rhs);
            }
        });
        return list;
    }

    /**
     * Copies one byte per read and write call. If the output file already exists, the copy is
     * skipped. Failures are logged and not passed to the caller.
     */
    private void copyFile(String inputFileName, String outputFileName) {
        CustomLog.v(TAG, "[copyFile] fileName : "+ outputFileName);
        File outputFile = new File(outputFileName);
        if(outputFile.exists())
            return;
        try {
            FileInputStream in = new FileInputStream(inputFileName);
            FileOutputStream out = new FileOutputStream(outputFileName);

            int c;
            while ((c = in.read()) != -1) {
                out.write(c);
            }

            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.v(TAG, e.toString());
        }
    }

    /**
     * Extracts the zip through Utils.unzip and then deletes the archive. A missing zip raises
     * FileNotFoundException, which is caught and logged, so nothing is extracted. The delete runs
     * only if unzip returned without throwing.
     */
    private void unzipResourse(String sourceZipFileName, String unzipPlace) {
        CustomLog.v(TAG, "[unzipResourse] zipFilePath : " + sourceZipFileName + " , targetDirPath : " + unzipPlace);
        try {
            File zipFile = new File(sourceZipFileName);
            if(!zipFile.exists())
                throw new FileNotFoundException();
            Utils.unzip(sourceZipFileName, unzipPlace);
            zipFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.v(TAG, e.toString());
        }
    }

    /**
     * Linear search that stops at the first equal id. The sticker and emoticon helpers below do
     * the same over their own lists.
     */
    private boolean checkItemInOverlayDir(String itemId) {
        boolean flag = false;
        for (String id : overlayIdList) {
            if (id.equals(itemId)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private boolean checkItemInStickerDir(String itemId) {
        boolean flag = false;
        for (String id : stickerIdList) {
            if (id.equals(itemId)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public void downloadAllContent() {
    }

    public void downloadOverlayContent() {
    }

    private boolean checkItemInEmoticonDir(String itemId) {
        boolean flag = false;
        for (String id : emoticonIdList) {
            if (id.equals(itemId)) {
                flag = true;
                break;
            }
        }
        return flag;
    }



    /**
     * 저장소의 thumbnail zip파일을 THUMBNAIL 폴더에 압축 해제
     */
    public void unzipThumbnail(String storedContentStorage, String thumbnailName) {
        // For example, ("/s/STICKER", "t.zip") unzips /s/STICKER/t.zip into /s/STICKER/THUMBNAIL
        // and then deletes the zip.
        String thumbnailUnzipName = storedContentStorage + File.separator + thumbnailName;
        String unzipPlace = storedContentStorage + File.separator + TYPE_THUMBNAIL;
        CustomLog.v(TAG, "unzipThumnail : " + thumbnailUnzipName + " , " + unzipPlace);
        unzipResourse(thumbnailUnzipName, unzipPlace);
    }

    /**
     * Reads the filter list as text, parses it as a JSON array and converts each object to a
     * FilterItemElement with Gson. If parsing the array fails, the list is empty. If one element
     * fails, the elements before it are kept.
     */
    public ArrayList<FilterItemElement> getFilterList() {
        ArrayList<FilterItemElement> filterList = new ArrayList();
        String contentFilePath = FILTER_DIR + File.separator + filterListName;
        String jsonContent = Utils.readFileToText(contentFilePath);
        JSONArray jArr = null;
        try {
            jArr = new JSONArray(jsonContent);
            Gson gson = new Gson();
            for (int i = 0, len = jArr.length(); i < len; i++) {
                JSONObject object = jArr.getJSONObject(i);
                FilterItemElement item = gson.fromJson(object.toString(), FilterItemElement.class);
                filterList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filterList;
    }

    /**
     * Scans the filter list for the first item whose id equals itemId. It returns null when no
     * item matches or when the JSON cannot be parsed.
     */
    public FilterType getFilterTitle(String itemId) {
        FilterType result = null;

        String contentFilePath = FILTER_DIR + File.separator + filterListName;
        String jsonContent = Utils.readFileToText(contentFilePath);
        JSONArray jArr = null;
        try {
            jArr = new JSONArray(jsonContent);
            Gson gson = new Gson();
            for (int i = 0, len = jArr.length(); i < len; i++) {
                JSONObject object = jArr.getJSONObject(i);
                FilterItemElement item = gson.fromJson(object.toString(), FilterItemElement.class);
                if (item.getItemId().equals(itemId)) {
                    // An unmapped title throws from convertFilterNameToType and falls back to
                    // DefaultFilterType, so a known id always yields a non-null type.
                    try {
                        result = convertFilterNameToType(item.getTitle());
                    }catch(IllegalArgumentException e){
                        e.printStackTrace();
                        result = DefaultFilterType;
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean findContent(String itemType, String itemName) {
        return findFile(itemType, itemName, false);
    }

    public boolean findThumbnail(String itemType, String itemName) {
        return findFile(itemType, itemName, true);
    }

    /**
     * Shared by findContent and findThumbnail. Only the overlay, sticker, time-sticker and
     * emoticon types are mapped to a folder.
     */
    private boolean findFile(String itemType, String itemName, boolean thumbnail) {
        CustomLog.d(TAG, "findContent : " + itemType + " , " + itemName + " , " + thumbnail);
        boolean isExist = false;
        String typeDir = null;
        String contentDirPath = null;
        String dirType = null;
        switch (itemType) {
            case ITEM_OVERLAY:
                typeDir = OVERLAY_DIR;
                break;
            case ITEM_STICKER:
                typeDir = STICKER_DIR;
                break;
            case ITEM_TIME_STICKER:
                typeDir = TIME_STICKER_DIR;
                break;
            case ITEM_EMOTICON:
                typeDir = EMOTICON_DIR;
                break;
        }
        // Thumbnail names carry a "_t" suffix. For example, findThumbnail("STICKER", "heart")
        // looks for STICKER/THUMBNAIL/heart_t with any extension.
        if (thumbnail) {
            dirType = TYPE_THUMBNAIL;
            itemName = itemName + "_t";
        } else {
            dirType = TYPE_CONTENT;
        }
        contentDirPath = typeDir + File.separator + dirType;
        File contentDirFile = new File(contentDirPath);

        // Returns false when the folder does not exist. Only the base name is compared, so
        // "heart.png" and "heart.webp" both match "heart".
        if (contentDirFile.exists()) {
            ArrayList<String> contentFileList = new ArrayList(Arrays.asList(contentDirFile.list()));
            for (int i = 0; i < contentFileList.size(); i++) {
                String temp = contentFileList.get(i);
                temp = temp.substring(0, temp.lastIndexOf("."));
                if (temp.equals(itemName)) {
                    isExist = true;
                    break;
                }
            }
            CustomLog.d(TAG, "findContent End, isExist : " + isExist);
        }
        return isExist;
    }

    /**
     * Works like checkStickerContent, but takes the item list from the single .argo JSON file in
     * STICKER_DIR instead of from the DB, then matches those ids against the files in
     * STICKER/CONTENT.
     */
    public ArrayList<String> checkStickerContent2() {
        ArrayList<String> resultList = new ArrayList();
        File fileStoreDir = new File(STICKER_DIR);
        if (fileStoreDir.exists()) {
            if (fileStoreDir.isDirectory()) {
//                로컬 db ex)  [id1, id2, id3]
//                전체리스트 [{id1,title,type,detail}, {id2,title,type,detail} {id3,title,type,detail}]
                String [] argoFileNames = fileStoreDir.list((dir, name) -> name.contains(".argo"));
                ArrayList<FilterItemElement> fileItemList = new ArrayList<>();
                if(argoFileNames.length != 0) {
                    // With more than one .argo file none is parsed, so fileItemList stays empty and
                    // so does the result.
                    if (argoFileNames.length > 1) {
                        CustomLog.e(TAG, "[checkOverlayContent] contentFile이 여러개");
                    } else if (argoFileNames[0] != null) {
                        // sticker 폴더의 .argo 파일에서 아이템 목록 파싱
                        String contentFilePath = STICKER_DIR + File.separator + argoFileNames[0];
                        String jsonContent = Utils.readFileToText(contentFilePath);
                        JSONArray jArr = null;
                        try {
                            jArr = new JSONArray(jsonContent);
                            Gson gson = new Gson();

                            for (int i = 0, len = jArr.length(); i < len; i++) {
                                JSONObject object = jArr.getJSONObject(i);
                                FilterItemElement item = gson.fromJson(object.toString(), FilterItemElement.class);


                                fileItemList.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // When CONTENT has to be created here, the else branch is skipped and the result
                // stays empty for this call.
                if (!fileItemList.isEmpty()) {
                    File contentFileDir = new File(fileStoreDir, TYPE_CONTENT);
                    if (!contentFileDir.exists()) {
                        contentFileDir.mkdir();
                    } else {
                        ArrayList<String> contentList = new ArrayList(Arrays.asList(contentFileDir.list()));
                        for (int i = 0; i < contentList.size(); i++) {
                            String temp = contentList.get(i);
                            temp = temp.substring(0, temp.lastIndexOf("."));
                            contentList.set(i, temp);
                        }

                        for (int i = 0; i < fileItemList.size(); i++) {
                            String itemId = fileItemList.get(i).getItemId();
                            if (contentList.contains(itemId)) {
                                resultList.add(itemId);
                            }
                        }
                    }
                }
            }
        } else {
            boolean isSuccessedMakeOverlayDir = fileStoreDir.mkdir();
            CustomLog.v(TAG, "overlay dir making successed ? " + isSuccessedMakeOverlayDir);
        }
        return resultList;
    }

    /**
     * Matching is exact and case-sensitive on the display title. Titles differ from enum names,
     * for example "Polaroid" maps to EARLYBIRD and "Chilly" to HUDSON. An unlisted title throws
     * IllegalArgumentException.
     */
    private FilterType convertFilterNameToType(String title) {
        FilterType result = null;

        switch(title){
            case "Normal":
                result = FilterType.NONE;
                break;
            case "Lomo":
                result = FilterType.LOMO;
                break;
            case "Toon":
                result = FilterType.TOON;
                break;
            case "Sketch":
                result = FilterType.SKETCH;
                break;
            case "Amatorka":
                result = FilterType.LOOKUP_AMATORKA;
                break;
            case "Miss etikate":
                result = FilterType.LOOKUP_MISS_ETIKATE;
                break;
            case "Grayscale":
                result = FilterType.GRAYSCALE;
                break;
            case "Sepia":
                result = FilterType.SEPIA;
                break;
            case "Haze":
                result = FilterType.HAZE;
                break;
            case "Polaroid":
                result = FilterType.EARLYBIRD;
                break;
            case "Chilly":
                result = FilterType.HUDSON;
                break;
            case "Warm":
                result = FilterType.HEFE;
                break;
            case "Bulge":
                result = FilterType.BULGE_DISTORTION;
                break;
            case "Pinch":
                result = FilterType.PINCH_DISTORTION;
                break;
            case "Soft":
                result = FilterType.SIERRA;
                break;
            case "Nostalgia":
                result = FilterType.NASHBILLE;
                break;
            case "Light":
                result = FilterType.RISE;
                break;
            case "Metal":
                result = FilterType.BRANNAN;
                break;
            default:
                // getFilterTitle catches this exception and substitutes DefaultFilterType.
                throw new IllegalArgumentException(title);
        }

        return result;
    }

    /**
     * Runs on every init. It overwrites the previous copies of both assets so that the bundled
     * versions replace whatever is in FILTER_DIR, then unpacks the thumbnails.
     */
    private void moveContentFromAsset() {
        // FILTER_DIR이 디렉토리가 아니면 삭제 후 다시 생성
        File contentDir = new File(FILTER_DIR);
        // Also covers a missing FILTER_DIR: delete does nothing and mkdir creates the folder.
        if (!contentDir.isDirectory()) {
            contentDir.delete();
            contentDir.mkdir();
        }
        AssetManager assetManager = context.getResources().getAssets();
        InputStream is = null;
        FileOutputStream out = null;
        // The 1 KB buffer is reused for both copies. Only len bytes from each read are written.
        byte[] buf = new byte[1024];
        int len;
        try {
            File thumbFile = new File(FILTER_DIR + File.separator + filterThumbName);
            if(thumbFile.exists())
                thumbFile.delete();

            is = assetManager.open(filterThumbName);
            // If opening or copying the first asset fails, the second one is not copied, because
            // control jumps to the catch block.
            out = new FileOutputStream(FILTER_DIR + File.separator + filterThumbName);
            while ((len = is.read(buf)) > 0) out.write(buf, 0, len);
            // The first pair of streams is closed before the variables are reused. The finally
            // block closes the second pair, or whichever pair was open when an exception occurred.
            out.close();
            is.close();

            File contentFile = new File(FILTER_DIR + File.separator + filterListName);
            if(contentFile.exists())
                contentFile.delete();

            is = assetManager.open(filterListName);
            out = new FileOutputStream(FILTER_DIR + File.separator + filterListName);
            while ((len = is.read(buf)) > 0) out.write(buf, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
                if (is != null) is.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        // This runs even if a copy failed. If the zip was never written, unzipResourse logs a
        // FileNotFoundException and the THUMBNAIL folder is left as it was.
        unzipResourse(FILTER_DIR + File.separator + filterThumbName, FILTER_DIR + File.separator + TYPE_THUMBNAIL);
    }

    /**
     * ARGO, SOFT_ELEGANCE and BOX_BLUR have no title in convertFilterNameToType, so getFilterTitle
     * never returns them.
     */
    public enum FilterType {
        ARGO, SOFT_ELEGANCE, BOX_BLUR, NONE, LOMO, TOON, SKETCH, LOOKUP_AMATORKA, LOOKUP_MISS_ETIKATE,
        GRAYSCALE, SEPIA, HAZE, EARLYBIRD, HUDSON, HEFE, BULGE_DISTORTION, PINCH_DISTORTION, SIERRA
        , NASHBILLE, RISE, BRANNAN
    };
}
