/*
 * Builds the UI layer by reflection. A static initializer resolves each implementation class by
 * its fully qualified name and caches its public constructor, each inside its own try block, so a
 * class or constructor that cannot be found leaves only that field null. CreateUI picks an input
 * handler from BuildSettingsWrapper.getUiType(), builds the standard lifecycle and menu handlers
 * from the same IUIConnection, and passes all of them into the UIManager constructor.
 * CreateActionInfo creates a fresh action-info object with its no-argument constructor. Both
 * methods log any exception and return null instead of throwing.
 */
package jp.co.telteno.android.bsreader.mode3.ui;

import android.content.Context;

import java.lang.reflect.Constructor;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.ui.input.IUIInput;
import jp.co.telteno.android.bsreader.mode3.ui.lifecycle.IUILifecycle;
import jp.co.telteno.android.bsreader.mode3.ui.menu.IUIMenu;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * All state is static; it is filled once when the class initializes and is then read by every
 * CreateUI and CreateActionInfo call.
 */
public class UIFactory {

	/**
	 * 画面タイプ 3分割
	 */
	private static final String THREETYPE_INPUT = "jp.co.telteno.android.bsreader.mode3.ui.impl.input.ThreeTypeAtUIInput";

	/**
	 * 画面タイプ フレーム無し
	 */
	private static final String NOFRAME_INPUT = "jp.co.telteno.android.bsreader.mode3.ui.impl.input.NoFrameTypeAtUIInput";

	/**
	 * 画面タイプ 本棚
	 */
	private static final String BOOKSHELF_INPUT = "jp.co.telteno.android.bsreader.mode3.ui.impl.input.BookshelfTypeUIInput";


	/**
	 * 【３分割キー処理】
	 */
	private static Constructor<?> hytypeInput_constructor = null;

	/**
	 * 【フレーム無し】
	 */
	private static Constructor<?> noframeInput_constructor = null;

	/**
	 * 【本棚】
	 */
	private static Constructor<?> bookshelfInput_constructor = null;

	/**
	 * UI Manager 標準タイプ
	 */
	private static final String UI_MANAGER = "jp.co.telteno.android.bsreader.mode3.ui.impl.UIManager";

	/**
	 * UI Manager コンストラクタ
	 */
	private static Constructor<?> ui_manager_constructor = null;


	/**
	 * 【標準ライフサイクル処理】
	 */
	private static final String STD_LIFECYCLE = "jp.co.telteno.android.bsreader.mode3.ui.impl.lifecycle.StandardTypeAtUILifecycle";

	/**
	 * 【標準ライフサイクル処理】
	 */
	private static Constructor<?> stdLifecycle_constructor = null;

	/**
	 * 【標準メニュー処理】
	 */
	private static final String STD_MENU = "jp.co.telteno.android.bsreader.mode3.ui.impl.menu.StandardTypeAtUIMenu";

	/**
	 * 【標準メニュー処理】
	 */
	private static Constructor<?> stdMenu_constructor = null;

	/**
	 * Action Info
	 */
	private static final String UI_ACT_INFO = "jp.co.telteno.android.bsreader.mode3.ui.impl.UIActionInfo";

	/**
	 * Holds the Class rather than a Constructor, because the action info is created with
	 * Class.newInstance, which needs an accessible no-argument constructor.
	 */
	private static Class<?> ui_act_info = null;


	/**
	 * 静的イニシャライザ
	 */
	static{
        //■ UI Manager
		try{
			// Class.forName also initializes the named class, so its static code runs here, during
			// this factory's own initialization.
			Class<?> uiHandler = Class.forName(UI_MANAGER);
			// getConstructor matches only a public constructor with exactly these parameter types
			// in this order; otherwise the exception is swallowed and the field stays null.
			ui_manager_constructor = uiHandler.getConstructor(IUIConnection.class, IUIInput.class, IUILifecycle.class, IUIMenu.class);
		}catch(Exception e){}
        //■ キー処理　３分割用
		try{
			Class<?> uiInput = Class.forName(THREETYPE_INPUT);
			// Every input handler must offer a public (Context, IUIConnection) constructor;
			// CreateUI passes its arguments in that same order.
			hytypeInput_constructor = uiInput.getConstructor(new Class[]{Context.class, IUIConnection.class});
		}catch(Exception e){}
        //■ キー処理　本棚用
        try{
            Class<?> uiInput = Class.forName(BOOKSHELF_INPUT);
            bookshelfInput_constructor = uiInput.getConstructor(new Class[]{Context.class, IUIConnection.class});
        }catch(Exception e){}
        //■ キー処理　フレーム無し用
		try{
			Class<?> uiInput = Class.forName(NOFRAME_INPUT);
			noframeInput_constructor = uiInput.getConstructor(new Class[]{Context.class, IUIConnection.class});
		}catch(Exception e){}
        //■ ライフサイクル処理　標準用
		try{
			Class<?> uiLifecycle = Class.forName(STD_LIFECYCLE);
			// The lifecycle handler and the menu handler each take only the IUIConnection.
			stdLifecycle_constructor = uiLifecycle.getConstructor(IUIConnection.class);
		}catch(Exception e){}

        //■ メニュー処理　標準用
		try{
			Class<?> uiMenu = Class.forName(STD_MENU);
			stdMenu_constructor = uiMenu.getConstructor(IUIConnection.class);
		}catch(Exception e){}
        //■ アクションインフォ
		try{
			ui_act_info = Class.forName(UI_ACT_INFO);
		}catch(Exception e){}
	}


	/**
	 * Uiのモード、モードに応じたキー処理クラスを生成
	 * @return 生成したUIManager、失敗時はnull
	 */
	public static IUIManager CreateUI(Context  context, IUIConnection ctrl){
		// Stays null if the UI type matches no case or if any step in the chosen case throws.
		IUIManager UIManager = null;
		IUIInput input = null;
		IUILifecycle lifecycle = null;
		IUIMenu menu = null;

        switch(BuildSettingsWrapper.getUiType()){
        	  case BOOKSHELF:
                  try{
                      // The order matters: input, lifecycle and menu must exist before the manager
                      // is built from them. If one of them throws, the later ones are skipped and
                      // null is returned.
                      input = (IUIInput) bookshelfInput_constructor.newInstance(context, ctrl);
                      lifecycle = (IUILifecycle) stdLifecycle_constructor.newInstance(ctrl);
                      menu = (IUIMenu) stdMenu_constructor.newInstance(ctrl);
                      // Arguments follow the parameter order passed to getConstructor: connection,
                      // input, lifecycle, menu.
                      UIManager = (IUIManager) ui_manager_constructor.newInstance(ctrl, input, lifecycle, menu);
                  }catch(Exception e){
                      // This catch also covers a NullPointerException from a constructor field
                      // left null at class initialization, a ClassCastException, and an
                      // InvocationTargetException wrapping an error thrown inside the constructor.
                      LogUtil.PrintExceptionLogMessage(UIFactory.class.getSimpleName(), e);
                  }
                  break;
              case NOFRAME:
                  try{
                      input = (IUIInput) noframeInput_constructor.newInstance(context, ctrl);
                      lifecycle = (IUILifecycle) stdLifecycle_constructor.newInstance(ctrl);
                      menu = (IUIMenu) stdMenu_constructor.newInstance(ctrl);
                      UIManager = (IUIManager) ui_manager_constructor.newInstance(ctrl, input, lifecycle, menu);
                  }catch(Exception e){
                      LogUtil.PrintExceptionLogMessage(UIFactory.class.getSimpleName(), e);
                  }
                  break;
        	  case THREE_TERRITORIES:
        		  try{
        			  	// The three-way split type uses the constructor cached from
        			  	// THREETYPE_INPUT.
        			  	input = (IUIInput) hytypeInput_constructor.newInstance(context, ctrl);
        		  	lifecycle = (IUILifecycle) stdLifecycle_constructor.newInstance(ctrl);
        		  	menu = (IUIMenu) stdMenu_constructor.newInstance(ctrl);

        		  	UIManager = (IUIManager) ui_manager_constructor.newInstance(ctrl, input, lifecycle, menu);
        		  }catch(Exception e){
        				LogUtil.PrintExceptionLogMessage(UIFactory.class.getSimpleName(), e);
        		  }
        		  break;
          // Any other UI type returns null without logging anything.
          default:
        	  break;
         }

		// Callers must check for null; a new set of handlers is built on every successful call.
		return UIManager;
	}


	/**
	 * アクションインフォを構築
	 * @return 生成したアクションインフォ、失敗時はnull
	 */
	public static IUIActionInfo CreateActionInfo(){
		IUIActionInfo UIActionInfo = null;
        try{
		 	// If ui_act_info is null, the NullPointerException is caught and logged, and null is
		 	// returned.
		 	UIActionInfo = (IUIActionInfo) ui_act_info.newInstance();
		}catch(Exception e){
			LogUtil.PrintExceptionLogMessage(UIFactory.class.getSimpleName(), e);
		}
		return UIActionInfo;
	}
}
