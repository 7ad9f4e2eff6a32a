package cn.sharesdk.tencent.qq;

import android.view.View;

/**
 * Click handler that starts an ActionThread on each click, so repeated clicks start several
 * threads.
 */
class ShareView$1
  implements View.OnClickListener
{
  final ShareView this$0;

  ShareView$1(ShareView shareView)
  {
    this$0 = shareView;
  }

  public void onClick(View v)
  {
    new ActionThread(this).start();
  }
}
