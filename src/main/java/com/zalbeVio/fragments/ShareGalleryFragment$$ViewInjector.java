/*
 * Binds the two text fields of a ShareGalleryFragment layout and routes clicks on the submit view
 * to shareGallery. All three lookups are required, so a missing id aborts the bind. reset nulls
 * only the two fields; the submit click listener is not removed.
 */
package com.zalbeVio.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.zalbeVio.R;

public class ShareGalleryFragment$$ViewInjector
{

 public static void inject(ButterKnife.Finder finder, final ShareGalleryFragment target, Object source)
 {
   View view = (finder.findRequiredView(source, R.id.share_emails, "field 'shareEmails'"));
   target.shareEmails = ((EditText)view);
   view = (finder.findRequiredView(source, R.id.share_message, "field 'shareMessage'"));
   target.shareMessage = ((EditText)view);
   view = (finder.findRequiredView(source, R.id.share_gallery_submit, "method 'shareGallery'"));
   view.setOnClickListener(new View.OnClickListener()
   {

    @Override
    public void onClick(View clickedView)
    {
      target.shareGallery();
    }

   }
);
 }

 public static void reset(ShareGalleryFragment target)
 {
   target.shareEmails = null;
   target.shareMessage = null;
 }
}
