/*
 * Displays the server QR code image stored in the app files directory. When a user is logged in,
 * it also offers one list action that shares that image file through a send intent. The share is
 * launched for a result with request code SHARE_AT, and onActivityResult shows a success hint only
 * when that request comes back with RESULT_OK. The image view is looked up in
 * loadDataAndBindListeners just before setListview uses it.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.AboutItem;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.ui.adapter.ItemAdapter;
import im.xinda.youdu.ui.chatview.ActivityNavigator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServerQrcodeActivity extends BaseActivity{
	/**
	 * Request code that links the share launch to its check in onActivityResult.
	 */
	public static final int SHARE_AT = 1;

	private ImageView qrcodeImageView;
	private ListView serverListView;

	private Context context = this;
	private ItemAdapter adapter;
	/**
	 * This screen only reads this file: it decodes it for display and shares its file URI.
	 */
	private String qrcodePath = FileUtils.rootFilesDir + "/Qrcode.jpg";
	private String [] repostTargets;


	@Override
	public boolean handleIntent(Intent intent)
	{
		return false;
	}

	@Override
	public void initSetting(ToolbarConfig setting)
	{
		// The single entry's text serves both as the list label and as the value the click
		// listener matches against.
		repostTargets = new String[]{getString(R.string.repost_to_workmate)};
		setting.title = getString(R.string.server_qrcode);
		setting.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public int getContentViewId()
	{
		return R.layout.activity_server_setting;
	}

	@Override
	public void findViewsId()
	{
		serverListView = (ListView) findViewById(R.id.server_setting_listview);
	}

	@Override
	public void loadDataAndBindListeners()
	{
		// Looked up here rather than in findViewsId; setListview needs it set before the call
		// below.
		qrcodeImageView = (ImageView)findViewById(R.id.qrcode_imageview);
		setListview();
	}

	public void setListview(){

		qrcodeImageView.setVisibility(View.VISIBLE);
		Bitmap bitmap = ImageUtils.decodeFileDefault(qrcodePath);
		qrcodeImageView.setImageBitmap(bitmap);
		serverListView.setVisibility(View.VISIBLE);

		// Logged-out users get no share row, because no adapter is built on this call.
		if (CurrentUser.isLoggedIn())
		{
			List<AboutItem> aboutList = new ArrayList<AboutItem>();
			aboutList.add(new AboutItem(0, repostTargets[0],true));
			adapter = new ItemAdapter(ServerQrcodeActivity.this, aboutList);
			adapter.setListener(selected -> {
				if (selected.equals(repostTargets[0])) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					// The image is passed as a file URI in EXTRA_STREAM, and the intent sets no
					// MIME type.
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(qrcodePath)));
					ActivityNavigator.shareIntentForResult(context, shareIntent, SHARE_AT);
				}
			});
		}
		serverListView.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode == Activity.RESULT_OK && requestCode == SHARE_AT)
		{
			showHint(getString(R.string.repost_success),true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void initSecondaryIfOvermuch()
	{

	}
}
