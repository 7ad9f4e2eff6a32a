package cn.sharesdk.tencent.qq;

/** Runs the share of the ShareView whose click started it, off the main thread. */
class ActionThread extends Thread {
	private final ShareView view;

	ActionThread(ShareClickListener click) {
		view = click.shareView;
	}

	@Override
	public void run() {
		// share() reports its own failures to the listener, so nothing is thrown here.
		view.share();
	}
}
