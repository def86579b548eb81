/*
 * Drives a viewer built by ViewerFactory. setup must run before setupViewer and isStartUpEnd,
 * which use mViewer without a null check, while pause, resume, exit, onViewerPageReadEnd and
 * isMasterPage skip or default when no viewer exists. proc passes the UI action to the viewer,
 * draws onto a locked surface canvas only when the viewer asks for a redraw, and turns any
 * exception into an IErrorCode instead of throwing. mFirst marks the first frame after
 * construction or resume.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.viewer.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.List;

import jp.co.telteno.android.bsreader.hybrid.ctrl.viewer.IBSHyViewerController;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSLoadingException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSRuntimeException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.view.IViewer;
import jp.co.telteno.android.bsreader.mode3.view.ViewerFactory;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * <pre>
 * ビューアコントローラ
 * IBSHyViewerControllerの実効クラス
 * </pre>
 */
public class BSHyViewerController
implements IBSHyViewerController
{
	/// ビューア
	protected IViewer mViewer = null;
	/** 読み込みに失敗したファイル名 */
	protected String mErrorFile = null;
	// 再開後 まだ描画していない場合のみtrue
	boolean mFirst = true;

	/**
	 * 読み込みに失敗したファイル名を取得する
	 */
	public String getErrorFile() {
		// Read-and-clear: a second call returns null until proc records another loading failure.
		String ret = mErrorFile;
		mErrorFile = null;
		return ret;
	}

	/**
	 * ポーズ時の処理
	 */
	@Override
	public void pause() {
		if(mViewer != null){
			mViewer.onViewerPause();
		}
	}


	/**
	 *　リジューム時の処理
	 */
	@Override
	public void resume() {
		if(mViewer != null){
			mViewer.onViewerResume();
		}
		// The next proc passes true to the viewer until a frame is actually drawn.
		mFirst = true;
	}


	/**
	 * 終了処理。リソースの開放
	 */
	@Override
	public void exit() {
		if(mViewer != null){
			mViewer.onViewerFinish();
			// Later pause, resume and exit calls become no-ops; setup must run again before the
			// viewer is used.
			mViewer = null;
		}
	}


	@Override
	public void setup(Context context, IViewerConnection controller) {
		// ビューアの作成
		mViewer = ViewerFactory.create(controller);
	}


	@Override
	public IErrorCode setupViewer() {
		// ビューアに値を設定する
		return mViewer.setup();
	}


	@Override
	public IErrorCode proc(IUIActionInfo actionInfo, SurfaceHolder holder) {
		// Stays SUCCESS when actionInfo or holder is null, so processing is skipped without
		// reporting an error.
		IErrorCode errorCode = ErrorCode.SUCCESS;
		if(actionInfo != null && holder != null){
			Canvas canvas = null;
			try{

				mViewer.setActionCode(actionInfo);

				// ビューア処理を実行
				if(mViewer.proc(mFirst)){
					// If lockCanvas returns null, nothing is drawn and mFirst stays true, so the
					// next call is still treated as the first frame.
					canvas = holder.lockCanvas();
					// 再描画が必要な場合
					if(canvas != null){
						mViewer.draw(canvas);
						if(mFirst != false){
							mFirst = false;
						}
					}
				}

			}catch(BSLoadingException e){
				LogUtil.PrintExceptionLogMessage("BSLoadingException", e);
				errorCode = e.getErrorCode();
				// Keeps the failing file name so getErrorFile can report it after proc returns the
				// code.
				mErrorFile = e.getErrorFile();
			}catch(BSException bse){
				LogUtil.PrintExceptionLogMessage("BSException proc", bse);
				errorCode = bse.getErrorCode();
			}catch(BSRuntimeException e){
				LogUtil.PrintExceptionLogMessage("BSRuntimeException proc", e);
				errorCode = e.getErrorCode();
			}catch(RuntimeException e){
				LogUtil.PrintExceptionLogMessage("RuntimeException proc", e);
				errorCode = ErrorCode.FATAL_ERROR;
				Throwable throwable = e.getCause();
				if (throwable != null) {
					Class<?> catchClass = OutOfMemoryError.class;
					Class<?> throwableClass = throwable.getClass();
					// Exact class match on the direct cause: only an OutOfMemoryError cause maps
					// to OUT_OF_MEMORY_ERROR; other causes stay FATAL_ERROR.
					if (catchClass.equals(throwableClass)) {
						errorCode = ErrorCode.OUT_OF_MEMORY_ERROR;
					}
				}
			}catch(Exception e){
				LogUtil.PrintExceptionLogMessage("Exception proc", e);
				errorCode = ErrorCode.FATAL_ERROR;
			}finally{
				if(canvas != null){
					// Runs in finally so a locked canvas is posted and released even when draw
					// throws.
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		return errorCode;
	}

	@Override
	public void onViewerPageReadEnd(IFaceData face, IErrorCode result, Integer pageNo, IPageData page, String message) {
		if(mViewer != null){
			// pageNo is unboxed here, so it must not be null.
			int countNo = pageNo;
			if(face != null){
				// With a table of page numbers that omits blanks, the page number becomes its
				// index there; e.g. table [0, 2, 3] and page 3 give 2, and a page absent from the
				// table gives -1.
				List<Integer> indexList = face.getTotalPageWithoutBlankTable();
				if(indexList != null){
					// 空白ページを除いた並びでの位置に変換する
					countNo = indexList.indexOf(pageNo);
				}
			}
			mViewer.onViewerPageReadEnd(result, countNo, page, message);
		}
	}

	/**
	 * ビューアの起動が終了したかの取得
	 */
	@Override
	public boolean isStartUpEnd() {
		return mViewer.isStartUpEnd();
	}

	@Override
	public boolean isMasterPage(int ctrlPageNo) throws BSException {
		// With no viewer, every page counts as a master page.
		boolean isMaster = true;
		if (mViewer != null) {
			isMaster = mViewer.isMasterPage(ctrlPageNo);
		}
		return isMaster;
	}
}
