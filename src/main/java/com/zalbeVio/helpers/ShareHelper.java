/*
 * Builds Android share choosers. For a video file it first has the media scanner index the file,
 * then in the scan callback assembles intents: the app's own gallery, save and posting screens,
 * in-app messaging screens for whichever of six messaging packages are installed, and system share
 * targets filtered to mail apps and an allowlist. Text sharing follows the same pattern with a
 * text allowlist. In both, the last intent in the list becomes the chooser's main target and the
 * rest are passed as initial intents, so list order decides which entry leads.
 */
package com.zalbeVio.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import com.zalbeVio.Constants;
import com.zalbeVio.R;
import com.zalbeVio.SaveVideo;
import com.zalbeVio.ShareGallery;
import com.zalbeVio.ShareToTwitter;
import com.zalbeVio.sms.ShareToChompSMS;
import com.zalbeVio.sms.ShareToGoSMS;
import com.zalbeVio.sms.ShareToHandcent;
import com.zalbeVio.sms.ShareToHangout;
import com.zalbeVio.sms.ShareToHelloSMS;
import com.zalbeVio.sms.ShareToMessagingApp;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.http.TwitterPost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareHelper {
	
	/**
	 * Extra key under which the file path reaches the app's own share activities.
	 */
	public static final String INTENT_EXTRA_FILE = ".share_gallery_file";

	/**
	 * Packages whose ACTION_SEND video handlers are offered; the mail packages in it are caught
	 * earlier and handled separately.
	 */
	private static final String[] ALLOWED_VIDEO_APPLICATION_PACKAGES = {
		"com.facebook.katana",
		"com.dropbox.android",
		"com.android.bluetooth",
		"com.google.android.apps.plus",
		"com.google.android.youtube",
		"com.google.android.email",
		"com.google.android.gm",
		"com.google.android.apps.docs",
		"com.bbm",
		"com.whatsapp",
		"com.evernote",
		"com.instagram.android",
		"com.skype.raider",
		"com.tencent.mm",
		"com.cloudmagic.mail",
		"com.viber.voip",
		"com.yahoo.mobile.client.android.flickr"
	};

	/**
	 * Text counterpart; a package neither listed here nor a mail package is left out of the text
	 * chooser.
	 */
	private static final String[] ALLOWED_TEXT_APPLICATION_PACKAGES = {
		"com.facebook.katana",
		"com.google.android.apps.plus",
		"com.google.android.talk",
		"com.google.android.email",
		"com.dropbox.android",
		"com.google.android.gm",
		"com.bbm",
		"com.whatsapp",
		"com.evernote",
		"com.skype.raider",
		"com.tencent.mm",
		"com.cloudmagic.mail",
		"com.viber.voip",
		"com.facebook.orca",
		"com.twitter.android",
		"com.google.android.apps.docs",
		"com.android.mms"
	};

	/**
	 * Passed to startActivityForResult so the calling activity can recognise the chooser's result
	 * in onActivityResult.
	 */
	public static final int REQUEST_CODE_ONACTIVITY_RESULT = 5800;
	
	/**
	 * Asynchronous: returns before the chooser opens, which happens in the scan callback once the
	 * file is indexed as video/mp4. The callback's uri is the media-store URI for the file, or
	 * null if scanning failed, and is what non-mail apps receive.
	 */
	public static void startVideoShareFromFile(final Activity activity, final String filePath) {
		MediaScannerConnection.scanFile(activity, new String[]{filePath}, new String[]{"video/mp4"}, //can add more files
		new MediaScannerConnection.OnScanCompletedListener() {

			public void onScanCompleted(String path, Uri uri) {

				final PackageManager pm = activity.getApplicationContext().getPackageManager();
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("video/mp4");
				List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
				final List<Intent> intentList = new ArrayList<Intent>();

				Intent shareGalleryIntent = new Intent(activity.getApplicationContext(), ShareGallery.class);
				shareGalleryIntent.putExtra(INTENT_EXTRA_FILE, filePath);

				Intent saveIntent = new Intent(activity.getApplicationContext(), SaveVideo.class);
				saveIntent.putExtra(INTENT_EXTRA_FILE, filePath);
				saveIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// These three in-app entries are always added, so the list is never empty when the
				// main target is removed below.
				intentList.add(shareGalleryIntent);
				intentList.add(saveIntent);

				Intent twitterIntent = new Intent(activity, ShareToTwitter.class);
				twitterIntent.putExtra(INTENT_EXTRA_FILE, filePath);
				twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				twitterIntent.setType("video/mp4");
				intentList.add(twitterIntent);
				
				Log.d("intentList size : " + intentList.size());
				try {
					// Entries are appended in a fixed order; if a check throws, those added so far
					// stay and the rest are skipped.
					addSmsIntentsToList(activity, intentList);
				} catch (PackageManager.NameNotFoundException e) {
					Log.d("could not resolve package", e);
				}
				Log.d("intentList size : " + intentList.size());

				// sorting for nice readability
				Collections.sort(resInfo, new Comparator<ResolveInfo>() {
					@Override
					public int compare(ResolveInfo ri1, ResolveInfo ri2) {
						return ri1.loadLabel(pm).toString().compareTo(ri2.loadLabel(pm).toString());
					}
				});

				Log.d("Resolve Info size : " + resInfo.size());
				for (ResolveInfo ri : resInfo) {
					if (ri.activityInfo != null) {
						final String packageName = ri.activityInfo.packageName;
						Log.d("package Name : " + packageName);

						// Mail apps get a FileProvider URI with a read grant instead of the
						// media-store URI, plus an HTML body from resources.
						if (packageName.equals("com.google.android.gm") || packageName.equals("com.google.android.email")) {
							Intent in = new Intent(Intent.ACTION_SEND);
							in.setComponent(new ComponentName(packageName, ri.activityInfo.name));
							in.setType("video/mp4");
							in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							in.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, Constants.GENERIC_PROVIDER, new File(filePath)));
							in.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(R.string.email_share_text)));
							in.setPackage(packageName);
							intentList.add(in);
						} else if (Arrays.asList(ALLOWED_VIDEO_APPLICATION_PACKAGES).contains(packageName)){
							Intent in = new Intent(Intent.ACTION_SEND);
							in.setComponent(new ComponentName(packageName, ri.activityInfo.name));
							in.setType("video/mp4");
							in.putExtra(Intent.EXTRA_STREAM, uri);
							in.setPackage(packageName);
							intentList.add(in);
						}
					}
				}
				// For example, with no matching external apps and no messaging packages installed,
				// the app's posting screen leads and the gallery and save entries follow as
				// initial intents.
				Intent openInChooser = Intent.createChooser(intentList.remove(intentList.size() - 1), activity.getString(R.string.share_title));

				// convert intentList to array
				Intent[] extraIntents = intentList.toArray(new Intent[intentList.size()]);
				openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
				activity.startActivityForResult(openInChooser, REQUEST_CODE_ONACTIVITY_RESULT);
			}

			
			// Each of the six checks adds an intent for the app's own activity carrying the file
			// path, but only when the package named by that activity's PACKAGE_NAME is installed.
			private void addSmsIntentsToList(Context context, List<Intent> intentList) throws PackageManager.NameNotFoundException{
				String packageName = ShareToHangout.PACKAGE_NAME;
				if(Common.isPackageInstalled(context, packageName)){
					Log.d("Adding package : " + packageName);
					Intent intentHangout = new Intent(activity, ShareToHangout.class);
					intentHangout.putExtra(INTENT_EXTRA_FILE, filePath);
					intentHangout.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentHangout.setType("video/mp4");
					intentList.add(intentHangout);
				}
				
				packageName = ShareToMessagingApp.PACKAGE_NAME;
				if(Common.isPackageInstalled(context, packageName)){
					Log.d("Adding package : " + packageName);
					Intent intentMms = new Intent(activity, ShareToMessagingApp.class);
					intentMms.putExtra(INTENT_EXTRA_FILE, filePath);
					intentMms.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentMms.setType("video/mp4");
					intentList.add(intentMms);
				}
				
				
				packageName = ShareToHelloSMS.PACKAGE_NAME;
				if(Common.isPackageInstalled(context, packageName)){
					Log.d("Adding package : " + packageName);
					Intent intentHello = new Intent(activity, ShareToHelloSMS.class);
					intentHello.putExtra(INTENT_EXTRA_FILE, filePath);
					intentHello.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentHello.setType("video/mp4");
					intentList.add(intentHello);
				}
				
				
				packageName = ShareToChompSMS.PACKAGE_NAME;
				if(Common.isPackageInstalled(context, packageName)){
					Log.d("Adding package : " + packageName);
					Intent intentChomp = new Intent(activity, ShareToChompSMS.class);
					intentChomp.putExtra(INTENT_EXTRA_FILE, filePath);
					intentChomp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentChomp.setType("video/mp4");
					intentList.add(intentChomp);
				}
				
				packageName = ShareToGoSMS.PACKAGE_NAME;
				if(Common.isPackageInstalled(context, packageName)){
					Log.d("Adding package : " + packageName);
					Intent intentGo = new Intent(activity, ShareToGoSMS.class);
					intentGo.putExtra(INTENT_EXTRA_FILE, filePath);
					intentGo.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentGo.setType("video/mp4");
					intentList.add(intentGo);
				}
				
				packageName = ShareToHandcent.PACKAGE_NAME;
				if(Common.isPackageInstalled(context, packageName)){
					Log.d("Adding package : " + packageName);
					Intent intentHandcent = new Intent(activity, ShareToHandcent.class);
					intentHandcent.putExtra(INTENT_EXTRA_FILE, filePath);
					intentHandcent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentHandcent.setType("video/mp4");
					intentList.add(intentHandcent);
				}
				
			}
		});
	}
	
	/**
	 * Shares text with no subject, so no EXTRA_SUBJECT is set.
	 */
	public static void sendShareIntentWithTextAndSubject(final Context context, final String text){
		sendShareIntentWithTextAndSubject(context, text, null);
	}
	
	/**
	 * Text counterpart of the video chooser. The last collected intent becomes the main target;
	 * with none collected nothing is shown.
	 */
	public static void sendShareIntentWithTextAndSubject(final Context context, final String text, final String subject){
		// A null PackageManager means nothing is shown.
		final PackageManager pm = context.getPackageManager();
		if (pm != null) {
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
			final List<Intent> intentList = new ArrayList<Intent>();
			
			// The app's own posting screen is offered only when Common.isPackageInstalled reports
			// this package missing; when installed, the package is reached through the text
			// allowlist instead.
			if (!Common.isPackageInstalled(context, "com.twitter.android")) {
				final Intent twitterIntent = new Intent(context, TwitterPost.class);
				twitterIntent.putExtra(TwitterPost.EXTRA_MESSAGE, text);
				intentList.add(twitterIntent);
			}

			// sorting for nice readability
			Collections.sort(resInfo, new Comparator<ResolveInfo>() {
				@Override
				public int compare(ResolveInfo ri1, ResolveInfo ri2) {
					return ri1.loadLabel(pm).toString().compareTo(ri2.loadLabel(pm).toString());
				}
			});
			
			for (ResolveInfo ri : resInfo) {
				if (ri.activityInfo != null) {
					final String packageName = ri.activityInfo.packageName;
					Log.d("package Name : " + packageName);

					if (packageName.equals("com.google.android.gm") || packageName.equals("com.google.android.email")) {
						Intent in = new Intent(Intent.ACTION_SEND);
						in.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						in.setType("text/plain");
						// The text is escaped into a paragraph, its line breaks kept, ahead of the
						// HTML of the mail's closing text.
						in.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>" + TextUtils.htmlEncode(text).replace("\n", "<br>") + "</p>" + context.getString(R.string.email_share_text)));
						in.setPackage(packageName);
						// Empty or null subjects are left out rather than sent blank.
						if(!TextUtils.isEmpty(subject)){
							in.putExtra(Intent.EXTRA_SUBJECT, subject);
						}
						intentList.add(in);
					} else if (Arrays.asList(ALLOWED_TEXT_APPLICATION_PACKAGES).contains(packageName)){
						Intent in = new Intent(Intent.ACTION_SEND);
						in.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						in.setType("text/plain");
						in.putExtra(Intent.EXTRA_TEXT, text);
						in.setPackage(packageName);
						if(!TextUtils.isEmpty(subject)){
							in.putExtra(Intent.EXTRA_SUBJECT, subject);
						}
						intentList.add(in);
					}
				}
			}

			// With no app to offer there is nothing to choose from.
			if (intentList.isEmpty())
				return;
			Intent openInChooser = Intent.createChooser(intentList.remove(intentList.size() - 1), context.getString(R.string.share_title));
			// convert intentList to array
			Intent[] extraIntents = intentList.toArray(new Intent[intentList.size()]);
			openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
			// Started on the given context with no result requested, unlike the video chooser.
			context.startActivity(openInChooser);
		}
	}

	/**
	 * Three literal replacements in order: one host name is swapped for another, every "/node" is
	 * removed, and every "https" becomes "http" anywhere in the string. So ".../node/42" becomes
	 * ".../42", and "/nodes" would become "s". A null link throws.
	 */
	public static String shortenURL(String link){
		String result = link.replace("zalbevio.com", "spho.to");
		result = result.replace("/node", "");
		result = result.replace("https", "http");
		return result;
	}
}
