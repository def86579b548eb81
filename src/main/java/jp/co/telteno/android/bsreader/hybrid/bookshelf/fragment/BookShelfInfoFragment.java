/*
 * Shows the detail page for one book: title, author, publisher, thumbnail, work information,
 * download date and expiry date. A single retained instance gets the book's record through its
 * arguments. onCreateView finds the views and fills the text and thumbnail, and onResume fills the
 * dates in a format chosen by the current locale. The work information is read from the book's
 * face.bin file, which is located under the save base path stored in the contents database,
 * decrypted with AES and parsed into face data. onResume hides the main activity's search result
 * layout, and onDestroyView shows it again before dropping every view reference.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.util.BookShelfDecryptKey;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.widget.BookShelfCustomImageView;
import jp.co.telteno.android.bsreader.hybrid.dl.impl.error.BSContentDownloaderErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.security.CipherWraper;
import jp.co.telteno.android.bsreader.mode3.ContentsIDBuilder;
import jp.co.telteno.android.bsreader.mode3.common.BinParser;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.CipherUtil;

/**
 *  詳細情報フラグメントクラス
 *
 */
public class BookShelfInfoFragment extends BookShelfStackBaseFragment {

    // bundleキー
    public static final String KEY_CONTENTS_LIST_DATA    = "contentsListData";

    // インスタンス
    private static BookShelfInfoFragment fragment = null;

    // 復号鍵取得用クラス
    private BookShelfDecryptKey bookDecryptKey;

    // コンテンツ管理データ
    private ContentsListData data = null;

    // サムネイル画像.
    private BookShelfCustomImageView thumbnailImage;
    // ダウンロード日付領域.
    private TextView downloadText;
    // ダウンロード日付.
    private TextView downloadDate;
    // 有効期限.
    private TextView limitText;
    // 有効期限.
    private TextView limitDate;
    // 詳細タイトル.
    private TextView titleText;
    // 詳細作者.
    private TextView authorText;
    // 詳細発売元.
    private TextView publisherText;
    // 詳細情報.
    private TextView infoText;

    // 内部ストレージパス取得
    private DefaultPathes pathes;

    // 外部ストレージのアクセスユーティリティ.
    private ExternalStorageManager extStorageMgr;

    /**
     * 新規インスタンス生成
     * @return BookShelfInfoFragment fragmentインスタンス.
     */
    public static BookShelfInfoFragment newInstance()
    {
        // Shares one retained instance, which the framework keeps across activity recreation
        // instead of rebuilding it.
        if (fragment == null)
        {
            fragment = new BookShelfInfoFragment();
            fragment.setRetainInstance(true);
        }

        return fragment;
    }

    /**
     * 新規インスタンス生成
     * @param data ListData
     *          リスト用データ.
     * @return BookShelfInfoFragment
     *          fragmentインスタンス.
     */
    public static BookShelfInfoFragment newInstance(ContentsListData data)
    {
        // インスタンスを生成.
        if (fragment == null)
        {
            fragment = new BookShelfInfoFragment();
            fragment.setRetainInstance(true);
        }

        // 引数をセットする.
        Bundle bundle = new Bundle();
        // Each call replaces the shared instance's arguments, so the record passed most recently
        // is the one the next onCreateView shows.
        bundle.putSerializable(KEY_CONTENTS_LIST_DATA, data);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ストレージパス管理クラス生成
        pathes = new DefaultPathes(getActivity().getApplicationContext());
        // 外部ストレージのアクセスユーティリティを生成.
        extStorageMgr = new ExternalStorageManager(getActivity().getApplicationContext());

        // The key helper is given the same paths object, so pathes must be created before it.
        bookDecryptKey = new BookShelfDecryptKey(pathes, getActivity().getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // レイアウトを読み込む.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.bshy_bookshelf_info_layout, container, false);

        // Viewの参照を取得.
        thumbnailImage  = (BookShelfCustomImageView) layout.findViewById(R.id.bshy_bookshelf_info_thumbnail);

        downloadText    = (TextView) layout.findViewById(R.id.bshy_bookshelf_info_download_date_text);
        downloadDate    = (TextView) layout.findViewById(R.id.bshy_bookshelf_info_download_date);

        limitText       = (TextView) layout.findViewById(R.id.bshy_bookshelf_info_limit);
        limitDate       = (TextView) layout.findViewById(R.id.bshy_bookshelf_info_download);

        titleText       = (TextView) layout.findViewById(R.id.bshy_bookshelf_info_title);
        // Title, author and publisher are put in the selected state, which a TextView needs before
        // it scrolls text as a marquee when its layout asks for one.
        titleText.setSelected(true);
        authorText      = (TextView) layout.findViewById(R.id.bshy_bookshelf_info_author);
        authorText.setSelected(true);
        publisherText   = (TextView) layout.findViewById(R.id.bshy_bookshelf_info_publisher);
        publisherText.setSelected(true);
        infoText        = (TextView) layout.findViewById(R.id.bshy_bookshelf_info_infomation);

        // 引数を取得する.
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // A missing key gives null, and then setParam is skipped and the text fields keep
            // their inflated content.
            data = (ContentsListData) ((bundle.containsKey(KEY_CONTENTS_LIST_DATA)) ? bundle.getSerializable(KEY_CONTENTS_LIST_DATA) : null);
            if (data != null)
            {
                // パラメータセット.
                setParam();
            }
        }

        return layout;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (data != null)
        {
            // Dates are formatted on every resume, so they follow the default locale in effect
            // each time the page comes back.
            setDateParam();
        }

        BookShelfMainActivity main = getMainActivity();
        if(main != null){
            main.setActionBarState();
            main.setToolbarState();
            // While search results are shown, their layout is hidden behind this page;
            // onDestroyView makes it visible again.
            if(main.isSearchResult()){
                main.visibleSearchResultLayout(View.GONE);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(getMainActivity() != null){
            getMainActivity().visibleSearchResultLayout(View.VISIBLE);
        }
        // Clearing the view references lets the destroyed layout be collected while this retained
        // instance lives on.
        thumbnailImage = null;
        downloadText = null;
        downloadDate = null;
        limitText = null;
        limitDate = null;
        titleText = null;
        authorText = null;
        publisherText = null;
        infoText = null;
    }

    /**
     * パッケージ情報パラメータセット.
     */
    private void setParam()
    {
        titleText.setText(data.DISPLAY_NAME);
        authorText.setText(data.AUTHOR);
        publisherText.setText(data.PUBLISHER);

        thumbnailImage.setImageThumbnail(data.ID, data.SAVE_PATH, false);

        // face.binを読み込んで作品情報を取得する
        String infomation = getInfomation(data.ID, data.SAVE_PATH);
        // infomation is null when face.bin cannot be found, read, decrypted or parsed, and the
        // info view then shows no text.
        infoText.setText(infomation);
    }

    /**
     * 日付情報パラメータセット.
     */
    private void setDateParam()
    {
        // 日付データフォーマット.
        SimpleDateFormat formatter = null;
        Activity activity = this.getActivity();
        if(activity != null){
            // Only an exact match for Japanese or Japan keeps the default locale; any other, such
            // as en_US or fr_FR, formats in English.
            Locale locale = Locale.getDefault();
            if(!Locale.JAPAN.equals(locale) && !Locale.JAPANESE.equals(locale)){
                locale = Locale.ENGLISH;
            }
            formatter = new SimpleDateFormat(activity.getResources().getString(R.string.bshy_bookshelf_content_date_format), locale);
        }

        Calendar calendar = null;
        String date = null;

        // With no activity, the formatter stays null, no text is set, date stays null, and both
        // date rows are hidden.
        if(formatter != null){
            calendar = data.getDownloadedDate();
            if(calendar != null){
                date = formatter.format(calendar.getTime());
            }
            downloadDate.setText(date);
        }
        // The label and the value are hidden together when there is no download date to show.
        if(date == null){
            downloadText.setVisibility(View.GONE);
            downloadDate.setVisibility(View.GONE);
        }

        // date is reset here so that a download date does not keep the expiry row visible.
        date = null;
        if(formatter != null){
            calendar = data.getExpiryDate();
            if(calendar != null){
                date = formatter.format(calendar.getTime());
            }
            limitDate.setText(date);
        }
        if(date == null){
            limitText.setVisibility(View.GONE);
            limitDate.setVisibility(View.GONE);
        }

    }

    /**
     * パッケージ基本情報を取得.
     * @param id Integer
     *            コンテンツIDを渡す.
     * @param path String
     *              保存パスを渡す.
     * @return String
     *         テキストで返す.
     */

    private String getInfomation(int id, String path)
    {
        // FACEデータを取得する
        String info = null;
        // Any BSException from locating, decrypting or parsing face.bin is printed and turns into
        // a null result instead of reaching the caller.
        try {
            IFaceData data = getFaceData(id, path);
            info = data.getWorkInfo();
        } catch (BSException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * FACEデータを取得.
     * @param contentsID Integer
     *                   コンテンツIDを渡す.
     * @param path String
     *              保存パスを渡す.
     * @return IFaceData
     *         FACEデータを返す.
     * @throws BSException
     *          例外.
     */
    private IFaceData getFaceData(int contentsID, String path) throws BSException
    {
        // The stored path is relative to the book's own save base path, which the shelf list
        // leaves out, so it is read from the book's row.
        File contentRootPath = new File(new ConcurrentContentsListSQLiteHelper(getActivity().getApplicationContext(),
                pathes.getDatabaseFilePath()).getOneRecord(contentsID).SAVE_BASE_PATH, path);

        // face.bin sits directly in the book's content root, the stored relative path resolved
        // against the record's save base path.
        File faceFile = new File(contentRootPath, "face.bin");

        boolean exists = false;
        try {
            // A storage-access failure is reported as ACCESS_EXTERNAL_STORAGE, kept apart from the
            // file simply being absent, which is FACE_NOT_EXIST.
            exists = extStorageMgr.existsFile(faceFile.getAbsolutePath());
        } catch (ExternalStorageManager.Exception e) {
            throw new BSException(BSContentDownloaderErrorCode.ACCESS_EXTERNAL_STORAGE);
        }

        if(!exists)
        {
            throw new BSException(BSContentDownloaderErrorCode.FACE_NOT_EXIST);
        }

        byte [] data = readFaceBin(faceFile);

        IFaceData face = null;
        try
        {
            // The decrypted bytes are parsed from offset 0, and a parse failure is rethrown as
            // FACE_CANNOT_PARSE with the original exception kept as its cause.
            face = BinParser.parseFaceBin(data, 0, ContentsIDBuilder.getContentsID(), false);
        }
        catch(BSException e)
        {
            throw new BSException(e, BSContentDownloaderErrorCode.FACE_CANNOT_PARSE);
        }

        return face;
    }

    /**
     * 書籍データを取得
     *
     * @param file
     *            書籍データのファイル
     * @return コンテンツDataBuffer
     *          復号済のコンテンツデータ
     * @throws BSException
     */
    private byte[] readFaceBin(File file) throws BSException
    {
        byte[] book = null;

        byte[] key = bookDecryptKey.getDecryptKey();
        // The raw key bytes are wrapped as an AES key; AES accepts only 16, 24 or 32 bytes, and
        // any other length shows up below as InvalidKeyException.
        SecretKeySpec cipherKey = new SecretKeySpec(key, "AES");

        Cipher decryptCipher = null;
        try
        {
            // ECB without padding decrypts block by block, so the output is exactly as long as the
            // input; each of the three cipher-creation failures maps to its own error code.
            decryptCipher = CipherUtil.getDecryptCipherInstance("AES/ECB/NoPadding", cipherKey);
        }
        catch (InvalidKeyException e)
        {
            throw new BSException(e, BSContentDownloaderErrorCode.DECRYPT_CIPHER_CREATE_INVALID_KEY);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new BSException(e, BSContentDownloaderErrorCode.DECRYPT_CIPHER_CREATE_ALGORITHM_NOT_SUPPORT);
        }
        catch (NoSuchPaddingException e)
        {
            throw new BSException(e, BSContentDownloaderErrorCode.DECRYPT_CIPHER_CREATE_PADDING_NOT_SUPPORT);
        }

        byte[] encrypted = null;
        try
        {
            // The file is read only after the cipher has been built, so a cipher problem is
            // reported before any storage access, and a read failure becomes FACE_CANNOT_READ.
            encrypted = extStorageMgr.readExternalStorage(file);
        }
        catch (ExternalStorageManager.Exception e)
        {
            throw new BSException(e, BSContentDownloaderErrorCode.FACE_CANNOT_READ);
        }

        try
        {
            // Under NoPadding a Cipher needs input in whole 16-byte blocks: 4096 bytes fit and
            // 4100 do not, which is the usual cause of IllegalBlockSizeException, reported here as
            // FACE_DECRYPT_BLOCK_SIZE.
            book = CipherWraper.doFinal(CipherWraper.Type.DECRYPTION,
                    decryptCipher, encrypted, true);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new BSException(e, BSContentDownloaderErrorCode.FACE_DECRYPT_BLOCK_SIZE);
        }
        catch (BadPaddingException e)
        {
            throw new BSException(e, BSContentDownloaderErrorCode.FACE_DECRYPT_BAD_PADDING);
        }
        return book;
    }
}
