/*
 * Each click starts a new ActionThread built from this listener, whose shareView field holds the
 * ShareView.
 */
package cn.sharesdk.tencent.qq;

import android.view.View;

class ShareClickListener
  implements View.OnClickListener
{
  final ShareView shareView;

  ShareClickListener(ShareView shareView)
  {
    this.shareView = shareView;
  }

  public void onClick(View v)
  {
    new ActionThread(this).start();
  }
}
