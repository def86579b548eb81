/*
 * A synchronized last-in, first-out store of error codes, letting one thread push errors that
 * another reads later with pop or peek. After release the stack is null: push does nothing, and
 * pop and peek return ErrorCode.SUCCESS, the same as for an empty stack.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

import java.util.Stack;

import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;

public class OtherThreadErrorStack {
	private Stack<IErrorCode> mErrorStack = new Stack<IErrorCode>();
	
	/**
	 * このオブジェクトの使用を終える際には必ずこのメソッドを実行してください。
	 */
	public synchronized void release() {
		if (mErrorStack!=null) {
			mErrorStack.clear();
		}
		mErrorStack = null;
	}
	
	/**
	 * スタックをポップします。スタックがなければSUCCESSを返します。
	 * @return IErrorCode
	 */
	public synchronized IErrorCode pop() {
		return (mErrorStack!=null && !mErrorStack.isEmpty())?mErrorStack.pop():ErrorCode.SUCCESS;
	}
	/**
	 * スタックトップを返します。スタックがなければSUCCESSを返します。
	 * @return IErrorCode
	 */
	public synchronized IErrorCode peek() {
		return (mErrorStack!=null && !mErrorStack.isEmpty())?mErrorStack.peek():ErrorCode.SUCCESS;
	}
	/**
	 * スタックにエラーコードを格納します。
	 * @param error エラーコード
	 */
	public synchronized void push(IErrorCode error) {
		// Null codes are not stored, so a null never comes back out of the stack.
		if (mErrorStack!=null && error!=null) {
			mErrorStack.push(error);
		}
	}
}
