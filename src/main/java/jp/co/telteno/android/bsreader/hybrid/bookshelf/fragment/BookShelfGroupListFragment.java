/*
 * Lists custom groups from the database in one of two modes, chosen by the KEY_TYPE argument. In
 * edit mode, a text field and an add button create groups, and each row's delete control removes
 * one. In select mode, tapping a row reports the group to a listener and goes back, while the
 * release control reports INITIAL_CUSTOM_GROUP with a null name. Groups are kept as a name-to-id
 * LinkedHashMap from getCustomGroupList, which is reloaded after each change and handed to the
 * adapter. onCreate must run before onCreateView: it opens the helper, loads the groups and reads
 * the arguments, including the name of the content's current group.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.LinkedHashMap;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter.BookShelfGroupArrayAdapter;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.log.LogUtil;

public class BookShelfGroupListFragment extends BookShelfStackBaseFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Argument keys read by getBundleParam and by the click handlers; KEY_REQUESTCODE is passed
	 * back unchanged in every listener callback.
	 */
	public final static String KEY_TYPE = "type";
	public final static String KEY_ID = "id";
	public final static String KEY_REQUESTCODE = "requestCode";
	public final static String KEY_CONTENT_CUSTOMGROUP_ID = "customgroupId";
	public final static int TYPE_EDIT = 0;
	public final static int TYPE_SELECT = 1;
	
	private final static int LAYOUT_EDIT = R.layout.bshy_bookshelf_list_group_edit_layout;
	private final static int LAYOUT_SELECT = R.layout.bshy_bookshelf_list_group_select_layout;
	/**
	 * A static single instance that newInstance reuses and marks retained.
	 */
	private static BookShelfGroupListFragment fragment = null;
	
	/**
	 * A shared fallback map used when no group list could be loaded; it is cleared each time it is
	 * handed out.
	 */
	private static final LinkedHashMap<String, Integer> EMPTY_GROUP_LIST = new LinkedHashMap<String, Integer>();
	private LinkedHashMap<String, Integer> items = null;
	/**
	 * Stays TYPE_EDIT unless the arguments hold KEY_TYPE.
	 */
	private int type = TYPE_EDIT; 
	private ViewGroup layout = null;
	private ListView listView = null;
	private BookShelfGroupArrayAdapter adapter = null;
	private EditText groupEdit = null;
	private Button addButton = null;
	private Button cancelButton = null;
	
	/**
	 * clearSelectContentGroupId sets this to INITIAL_CUSTOM_GROUP, the same id clearCustomGroupFlag
	 * reports, with a null name, when the group is released.
	 */
	private int selectedcontentGroupId = 0;
	/**
	 * The name of the content's current group, looked up in getBundleParam. It is handed once to
	 * the select-mode adapter for highlighting, then cleared.
	 */
	private String customGroupName = null;
	/**
	 * Stays -1 unless the arguments hold KEY_ID; it is passed back as the content id in callbacks.
	 */
	private int selectedContentId = -1;
	
	// カスタムグループMasterのDB操作用
	private ConcurrentContentsListSQLiteHelper helper = null;
	private DefaultPathes defaultPathes = null;
	private Toast mErrorToast = null;
	
	/**
	 *インスタンス生成処理
	 *<p>
	 *@return Fragmentインスタンス
	 */
	public static BookShelfGroupListFragment newInstance(){
		if(fragment == null){
			fragment = new BookShelfGroupListFragment();
			fragment.setRetainInstance(true);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setRetainInstance(true);
		
		// CustomGroupの情報を取得
		this.defaultPathes = new DefaultPathes(this.getActivity().getApplicationContext().getApplicationContext());
		// The helper opens the database file whose path DefaultPathes gives; every group read and
		// write here goes through it.
		helper = new ConcurrentContentsListSQLiteHelper(this.getActivity().getApplicationContext(), this.defaultPathes.getDatabaseFilePath());
		// Groups are loaded before getBundleParam, because the group-name lookup there searches
		// items.
		items = getCustomGroupList();

		// Bundleの取得
		getBundleParam();

		//IMEの表示を制御
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		BookShelfMainActivity main = getMainActivity();
		if(main != null){
			main.setActionBarState();
			main.setToolbarState();
			if(main.isSearchResult()){
				main.visibleSearchResultLayout(View.GONE);
			}
		}		
	}
	
	// コールバック設定メソッド
	public void setOnSelectedGroup(IBookShelfGroupListListener listener){
		this.listener = listener;
	}

	/**
	 * 起動時にパラメータを設定する
	 */
	private void getBundleParam(){
		Bundle bundle = this.getArguments();
		if(bundle != null){
			if(bundle.containsKey(KEY_TYPE)){
				// 画面表示種別
				this.type = bundle.getInt(KEY_TYPE);				
			}
			if(bundle.containsKey(KEY_ID)){
				// 選択したコンテンツのID
				this.selectedContentId = bundle.getInt(KEY_ID);
				
			}
			if(bundle.containsKey(KEY_CONTENT_CUSTOMGROUP_ID)){
				// 選択したコンテンツが所属するカスタムグループのID
				this.selectedcontentGroupId = bundle.getInt(KEY_CONTENT_CUSTOMGROUP_ID);
				
				// 今回使うカスタムグループのIDからカスタムグループ名を取得
				if(this.items != null){
					for(String keyStr: this.items.keySet()){
						// The stored Integer is unboxed for the comparison. The first name in map
						// order whose id matches wins; if none matches, customGroupName stays
						// null.
						if(this.selectedcontentGroupId == this.items.get(keyStr)){
							this.customGroupName = keyStr;
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
	    // Edit mode wires the add and cancel buttons and passes no selected name. Select mode adds
	    // the empty view and row taps, and passes the current group name.
	    switch(this.type){
	    case TYPE_EDIT: 
			this.layout = (ViewGroup)inflater.inflate(LAYOUT_EDIT, container, false);
			this.listView = (ListView)this.layout.findViewById(R.id.bshy_bookshelf_list_group_list);
			this.adapter = new BookShelfGroupArrayAdapter(this.getActivity(), R.layout.bshy_bookshelf_list_group_item, items, this, null);
			this.groupEdit = (EditText)this.layout.findViewById(R.id.bshy_bookshelf_list_group_edittext);
			this.addButton = (Button)this.layout.findViewById(R.id.bshy_bookshelf_list_group_addbutton);
			this.addButton.setOnClickListener(this);
			
			this.cancelButton = (Button)this.layout.findViewById(R.id.bshy_bookshelf_list_group_cancelButton);
			this.cancelButton.setOnClickListener(this);			
	    	break;
	    	
	    case TYPE_SELECT:
			this.layout = (ViewGroup)inflater.inflate(LAYOUT_SELECT, container, false);
			this.listView = (ListView)this.layout.findViewById(R.id.bshy_bookshelf_list_group_list);
			this.listView.setEmptyView(this.layout.findViewById(R.id.bshy_bookshelf_empty_text));
			this.listView.setOnItemClickListener(this);
			this.adapter = new BookShelfGroupArrayAdapter(this.getActivity(), R.layout.bshy_bookshelf_list_group_select_item, items, this, customGroupName);
			// 設定したCustomGroupのフラグを消す
			customGroupName = null;
			break;
	    }	
	    
	    this.listView.setAdapter(this.adapter);
	    
	    return this.layout;
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		BookShelfMainActivity main = getMainActivity();
		if(main != null){
			main.visibleSearchResultLayout(View.VISIBLE);
		}		
	}
	
	@Override
	public void onClick(View paramView) {
		Activity activity = this.getActivity();
		if(paramView == this.addButton){
			// 追加ボタンを押された
			String addGroupName = this.groupEdit.getText().toString();
			// The field is cleared before the insert, so the typed name is lost even when
			// addCustomGroup fails.
			this.groupEdit.getEditableText().clear();
			try{
				this.helper.addCustomGroup(addGroupName);
			}catch(Throwable e){
				LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
				// Any earlier error toast is cancelled first, so failures replace each other on
				// screen instead of queuing.
				if(mErrorToast != null){
					mErrorToast.cancel();
				}
				if(activity != null){
					mErrorToast = Toast.makeText(activity.getApplicationContext(), R.string.bshy_bookshelf_group_toast_add_custom_group_failed, Toast.LENGTH_SHORT);
					mErrorToast.show();
				}				
			}
			
			// Listを再構築
			this.items = this.getCustomGroupList();
			// ListをAdapterに反映
			this.adapter.notifyDataSetChanged(this.items);
			// Listを再表示
			this.listView.invalidateViews();
			// Keyboardを消す
			InputMethodManager inputMgr = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputMgr.hideSoftInputFromWindow(this.groupEdit.getWindowToken(), 0);
		}else if(paramView == this.cancelButton){
			// Cancelボタンが押された。Activityを終了する。
			this.getActivity().finish();
		}else if(paramView.getTag(BookShelfGroupArrayAdapter.KEY_TAG_EDIT_CUSTOM_GROUP_ID) != null){
			// Listの削除ボタンがおされた
			// DBから指定したカスタムグループ行を削除
			int valueId = (Integer)paramView.getTag(BookShelfGroupArrayAdapter.KEY_TAG_EDIT_CUSTOM_GROUP_ID);
			try{
				this.helper.deleteCustomGroup(valueId);
			}catch(Throwable e){
				LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
				if(mErrorToast != null){
					mErrorToast.cancel();
				}
				if(activity != null){
					mErrorToast = Toast.makeText(activity.getApplicationContext(), R.string.bshy_bookshelf_group_toast_delete_custom_group_failed, Toast.LENGTH_SHORT);
					mErrorToast.show();
				}				
			}
			// Listを再構築
			this.items = this.getCustomGroupList();
			// ListをAdapterに反映
			this.adapter.notifyDataSetChanged(this.items);
			// Listを再表示
			this.listView.invalidateViews();
		}else if(paramView.getTag(BookShelfGroupArrayAdapter.KEY_TAG_SELECT_CUSTOM_GROUP_ID) != null){
			// カスタムグループの選択解除ボタンを押された
			clearCustomGroupFlag();
			clearSelectContentGroupId();
			// ListをAdapterに反映
			this.adapter.notifyDataSetChanged();
			// Listを再表示
			this.listView.invalidateViews();
		}
	}
	
	private void clearCustomGroupFlag(){
		// カスタムグループ解除ボタンを押されたら、コールバックメソッドを実行する
		// RequestCodeを取得
		int requestCode = -1;
		// Needs non-null arguments; the request code is -1 when KEY_REQUESTCODE is absent.
		if(this.getArguments().containsKey(KEY_REQUESTCODE)){
			requestCode = this.getArguments().getInt(KEY_REQUESTCODE);
		}
		
		// コールバック処理を実行
		if(listener != null){
			listener.onSelectedGroup(requestCode, this.selectedContentId, ContentsListData.INITIAL_CUSTOM_GROUP, null);
		}
	}

	private void clearSelectContentGroupId(){
		this.selectedcontentGroupId = ContentsListData.INITIAL_CUSTOM_GROUP;
		this.customGroupName = null;
		this.adapter.setCustomGroupName(null);
	}
	
	// DBからカスタムグループ情報を取得
	public LinkedHashMap<String, Integer> getCustomGroupList(){
		Activity activity = this.getActivity();
		try {
			// Both assigns items and returns it. If a BSException is thrown, items keeps its
			// previous value, which is null only before the first successful load.
			this.items = this.helper.getCustomGroup();
		} catch (BSException e) {
			LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
			if(mErrorToast != null){
				mErrorToast.cancel();
			}
			if(activity != null){
				mErrorToast = Toast.makeText(activity.getApplicationContext(), R.string.bshy_bookshelf_group_toast_get_custom_group_list_failed, Toast.LENGTH_SHORT);
				mErrorToast.show();
			}				
		}		
		if(this.items == null){
			// The null case falls back to the shared empty map, cleared so the adapter sees no
			// groups.
			this.items = EMPTY_GROUP_LIST;
			this.items.clear();
		}
		return this.items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 選択したグループ名を取得
		String selectGroupName = (String)view.getTag(R.string.bshy_bookshelf_group_key_group);
		// グループ名からグループIDを取得。
		int customGroupId = this.items.get(selectGroupName);

		// RequestCodeを取得
		int requestCode = -1;
		if(this.getArguments().containsKey(KEY_REQUESTCODE)){
			requestCode = this.getArguments().getInt(KEY_REQUESTCODE);
		}
		
		// コールバック処理を実行
		if(listener != null){
			listener.onSelectedGroup(requestCode, this.selectedContentId, customGroupId, selectGroupName);
		}
		
		// 前の画面に戻る
		Activity activity = this.getActivity();
		if(activity != null){
			// Goes back to the previous screen only after the listener has been told of the
			// choice.
			activity.onBackPressed();
		}
	}
	
	/**
	 * 選択したグループを返すためのコールバックインターフェース
	 */
	public interface IBookShelfGroupListListener {
		/**
		 * Receives the request code, the content id, the chosen group id (INITIAL_CUSTOM_GROUP on
		 * release) and the group name (null on release).
		 */
		public void onSelectedGroup(int paraReqCode, int paraId, int paraCustomGroupId, String paraGroupName);
	}
	
	private IBookShelfGroupListListener listener;	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clears the selection when the fragment is destroyed; this touches the adapter, so
		// onCreateView must have run first.
		this.clearSelectContentGroupId();
	}

}
