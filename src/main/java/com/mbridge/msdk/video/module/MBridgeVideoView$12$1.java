/*
 * Records on b whether a text view was clicked, then picks one of two MBridgeVideoView actions
 * based on the reward template mode.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a_2;

final class MBridgeVideoView$12$1 extends a_2 {
   final MBridgeVideoView$12 outer;

   // Text views report click source 1, any other view reports 2.
   @Override
   protected final void onNoDoubleClick(View view) {
      if (view instanceof TextView) {
         outer.this$0.b.setTriggerClickSource(1);
      } else {
         outer.this$0.b.setTriggerClickSource(2);
      }

      // A null template mode falls through to the "video_play_click" branch; only a non-null mode
      // whose f() returns 902 takes the other path.
      if (outer.this$0.b.getRewardTemplateMode() != null && outer.this$0.b.getRewardTemplateMode().f() == 902) {
         MBridgeVideoView.access$49400(outer.this$0);
      } else {
         MBridgeVideoView.access$49300(outer.this$0, "video_play_click");
      }

   }

   MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
      super();
      this.outer = outer;
   }
}
