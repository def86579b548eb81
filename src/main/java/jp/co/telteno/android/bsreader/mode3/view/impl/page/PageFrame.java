/*
 * Keeps one page's data and frame list, builds the whole page image on a background thread, and
 * answers size, zoom, clipping and scroll questions for the page and for each frame. setPageData
 * stores the data under the object lock and then starts createBitmap. That thread decodes every
 * image block of the first plane and copies it into one RGB_565 bitmap. The result or failure is
 * published only if the same page data is still current. getBitmap returns the latest published
 * bitmap, or rethrows a stored failure once.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.constant.IBuildSettings;
import jp.co.telteno.android.bsreader.mode3.data.IClipping;
import jp.co.telteno.android.bsreader.mode3.data.IFrame;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.data.PlaneData;
import jp.co.telteno.util.BSLib;

public class PageFrame implements IPageFrame {
	/**
	 * The same config is used for the page bitmap and for decoding each block, so decoded blocks
	 * match the target format.
	 */
	private static final Bitmap.Config CONFIG = Bitmap.Config.RGB_565;

	/**
	 * These fields are volatile because the decode thread writes bmp_ and mThrowable while UI
	 * callers read them without taking the lock.
	 */
	private volatile IPageData pageData_ = null;
	private volatile List<IFrame> frameList_ = null;
	private volatile Bitmap bmp_ = null;
	/**
	 * Holds a failure from the decode thread until getBitmap reports it.
	 */
	private volatile Throwable mThrowable = null;

	@Override
	public void setPageData(IPageData pageData) {
		// The lock pairs with the checks in the decode thread, so a thread started for an earlier
		// page cannot publish after this assignment.
		synchronized (this) {
			this.pageData_ = pageData;
			if (pageData != null) {
				frameList_ = pageData_.getFrameList();
			}
		}
		// This runs outside the lock and reads pageData_ again, so it builds whatever page is
		// current then; with null data the thread exits at once.
		createBitmap();
	}

	@Override
	public Bitmap getBitmap() {
		Bitmap rtn;

		// A stored failure is thrown once, wrapped in RuntimeException; the finally block clears
		// it, so the next call returns bmp_ normally.
		if (this.mThrowable != null) {
			try {
				throw new RuntimeException(this.mThrowable);
			} finally {
				this.mThrowable = null;
			}
		}

		rtn = this.bmp_;
		return rtn;
	}

	@Override
	public float getZoom(int scrWidth, int scrHeight) {
		float rtn;

		// With no bitmap yet, this returns 1.0. Otherwise it returns the smaller ratio so the
		// whole page fits: a 1000x1500 page on a 720x1280 screen gives min(0.72, 0.853) = 0.72.
		if (bmp_ == null) {
			rtn = 1.0f;
		} else {

			final int width = this.bmp_.getWidth();
			final int height = this.bmp_.getHeight();

			final float dwx = (float) scrWidth / (float) width;
			final float dwy = (float) scrHeight / (float) height;

			rtn = (float) (dwx < dwy ? dwx : dwy);
		}
		return rtn;
	}

	@Override
	public int getWidth() {
		int rtn;

		if (bmp_ == null) {

			rtn = 0;

		} else {

			rtn = this.bmp_.getWidth();

		}
		return rtn;
	}

	@Override
	public int getHeight() {
		int rtn;

		if (bmp_ == null) {

			rtn = 0;

		} else {

			rtn = this.bmp_.getHeight();

		}
		return rtn;
	}

	@Override
	public int getFrameCount() {
		int rtn;

		if (frameList_ == null) {

			rtn = 0;

		} else {

			rtn = frameList_.size();

		}
		return rtn;
	}

	@Override
	public Rect getRect(int frameNo) {
		Rect rtn = null;

		// An out-of-range index yields null; frame coordinates are floats truncated to int.
		if (0 <= frameNo && this.getFrameCount() > frameNo) {

			rtn = new Rect();
			IFrame frame = frameList_.get(frameNo);
			rtn.set((int) frame.getX(), (int) frame.getY(),
					(int) (frame.getX() + frame.getWidth()), (int) (frame
							.getY() + frame.getHeight()));
		}
		return rtn;
	}

	@Override
	public int getLeft(int frameNo) {
		int rtn;

		// Out-of-range indices give 0 here and in the three getters below.
		if (0 <= frameNo && this.getFrameCount() > frameNo) {

			IFrame frame = frameList_.get(frameNo);
			rtn = (int) frame.getX();

		} else {

			rtn = 0;

		}
		return rtn;
	}

	@Override
	public int getTop(int frameNo) {
		int rtn;

		if (0 <= frameNo && this.getFrameCount() > frameNo) {

			IFrame frame = frameList_.get(frameNo);
			rtn = (int) frame.getY();

		} else {

			rtn = 0;

		}
		return rtn;
	}

	@Override
	public int getWidth(int frameNo) {
		int rtn;

		if (0 <= frameNo && this.getFrameCount() > frameNo) {

			IFrame frame = frameList_.get(frameNo);
			rtn = (int) frame.getWidth();

		} else {

			rtn = 0;

		}
		return rtn;
	}

	@Override
	public int getHeight(int frameNo) {
		int rtn;

		if (0 <= frameNo && this.getFrameCount() > frameNo) {

			IFrame frame = frameList_.get(frameNo);
			rtn = (int) frame.getHeight();

		} else {

			rtn = 0;

		}
		return rtn;
	}

	@Override
	public List<IClipping.IPoint> getMaskPointList(int frameNum) {
		// A new empty list is returned for a bad index or a frame without clipping; otherwise the
		// clipping's own list is returned.
		List<IClipping.IPoint> rtn = new ArrayList<IClipping.IPoint>();

		if (0 <= frameNum && this.getFrameCount() > frameNum) {

			IFrame frame = frameList_.get(frameNum);
			IClipping clip = frame.getClipping();
			if (clip != null) {
				rtn = clip.getPointList();
			}
		}
		return rtn;
	}

	@Override
	public float getZoom(int frameNo, int scrWidth, int scrHeight) {
		float rtn;

		// No bitmap means no zoom even when frames exist.
		if (bmp_ == null) {

			rtn = 1.0f;

		} else if (0 <= frameNo && this.getFrameCount() > frameNo) {

			IFrame frame = frameList_.get(frameNo);
			int scrW = (int) frame.getWidth();
			int scrH = (int) frame.getHeight();

			// Frame sizes are truncated to int before the ratios. Example on a 720x1280 screen: a
			// 1000x600 frame exceeds 936 in width only, and since 600 is at most 1280 it gets 1.0.
			// An 800x1400 frame falls into the "slightly larger" branch and gets min(0.9, 0.914) =
			// 0.9.
			final float dwx = (float) scrWidth / (float) scrW;
			final float dwy = (float) scrHeight / (float) scrH;

			// 1.3f : 各辺の許容倍率
			if (scrW > scrWidth * 1.3f && scrH > scrHeight * 1.3f) {
				// コマが画面サイズより大きい場合は縮小する。縦横比は維持する。
				rtn = (float) (dwx < dwy ? dwx : dwy);
			} else if (scrW > scrWidth * 1.3f) {
				// コマの幅が大きい場合は、高さが画面より大きければ高さに合わせる。
				if (scrH > scrHeight) {
					rtn = dwy;
				} else {
					rtn = 1.0f;
				}

			} else if (scrH > scrHeight * 1.3f) {
				// コマの高さが大きい場合は、幅が画面より大きければ幅に合わせる。
				if (scrW > scrWidth) {
					rtn = dwx;
				} else {
					rtn = 1.0f;
				}
			} else if ((scrW >= scrWidth && scrW <= scrWidth * 1.3f)
					|| (scrH >= scrHeight && scrH <= scrHeight * 1.3f)) {
				// コマが画面サイズより少し大きい場合は画面に収める。縦横比は維持する。
				rtn = (float) (dwx < dwy ? dwx : dwy);
			} else {
				// The frame is smaller than the screen on both sides; only FIT mode scales it up
				// to fit.
				if (BuildSettingsWrapper.getFrameMode() == IBuildSettings.MODE_FRAME.FIT) {
					// FITモードでは縦横比を維持して画面に合わせる。
					rtn = (float) (dwx < dwy ? dwx : dwy);
				} else {
					rtn = 1.0f;
				}
			}
		} else {
			rtn = 1.0f;
		}
		return rtn;
	}

	@Override
	public CommonConstant.ScrollDirection getScrollDirection(int frameNo,
			CommonConstant.BoundDirection direction) {
		CommonConstant.ScrollDirection rtn;

		// An invalid index gives null rather than a default direction.
		if (0 > frameNo || this.getFrameCount() <= frameNo) {

			rtn = null;

		} else {

			final IFrame frame = frameList_.get(frameNo);
			rtn = frame.getScrollDirection(direction);

		}

		return rtn;
	}

	/**
	 * ページの全ブロックを別スレッドで1つのビットマップにする
	 */
	public void createBitmap() {
		// Captures the page at call time; the thread compares pageData_ against this value before
		// publishing.
		final IPageData data = pageData_;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop body runs once; the loop exists only so break can end the thread early
				// when data is null.
				do {
					try {
						if (data == null) {
							break;
						}
						// Only the first plane is drawn.
						PlaneData planeData = (PlaneData) data.getPlaneDataList().get(0);
						int nIW = planeData.getPlaneWidth();
						int nIH = planeData.getPlaneHeight();

						Bitmap image = Bitmap.createBitmap(nIW, nIH, CONFIG);
						int[] rcDis = new int[4];
						int[] ptSrc = new int[2];
						int[] rcScr = new int[4];

						BSLib.setRECT(rcScr, 0, 0, planeData.getPlaneWidth(),
								planeData.getPlaneHeight());
						// This is ceiling division. For a plane 1000 wide with blocks 256 wide,
						// (256 + 999) / 256 = 4 blocks per row.
						int nBW = (planeData.getBlockWidth() + nIW - 1)
								/ planeData.getBlockWidth();
						int nBH = (planeData.getBlockHeight() + nIH - 1)
								/ planeData.getBlockHeight();

						BitmapFactory.Options options = getOptions();
						for (int nBi = 0; nBi < nBH; nBi++) {
							for (int nBj = 0; nBj < nBW; nBj++) {
								// Blocks are stored row by row, so with 4 blocks per row the first
								// block of the second row is at index 4.
								byte[] block = planeData.getPlaneImg()[nBi
										* nBW + nBj];
								// ptSrc is set to the block's pixel offset in the page. It is
								// passed to copyOffscr with the decoded block's full rect and the
								// page's full rect.
								BSLib.setPOINT(ptSrc, planeData
										.getBlockWidth()
										* nBj, planeData.getBlockHeight()
										* nBi);
								Bitmap imageCash = BitmapFactory
										.decodeByteArray(block, 0,
												block.length, options);
								BSLib.setRECT(rcDis, 0, 0,
										imageCash.getWidth(),
										imageCash.getHeight());

								BSLib.copyOffscr(null, imageCash, ptSrc,
										image, rcDis, rcScr, false);
								// Each block is recycled right after copying, so only one decoded
								// block is held at a time.
								imageCash.recycle();
								imageCash = null;
								try {
									// A 1 ms pause between blocks yields to other threads;
									// interruption is ignored and decoding continues.
									Thread.sleep(1);
								} catch (InterruptedException ie) {
								}
							}
						}

						// bmp_ is assigned only after every block is copied, so a partly built
						// page is never returned, and only while this page is still current.
						synchronized (PageFrame.this) {
							if (pageData_ == data) {
								bmp_ = image;
							}
						}
					} catch (Throwable e) {
						// Any Throwable, including out-of-memory errors, is kept only while this
						// page is still current.
						synchronized (PageFrame.this) {
							if (pageData_ == data) {
								mThrowable = e;
							}
						}
					}
					break;
				} while (true);
			}
		}).start();
	}

	// //// プライベートメソッド //////////////

	private BitmapFactory.Options getOptions() {
		// Decoding asks for RGB_565 to match the page bitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = CONFIG;
		return options;
	}

}
