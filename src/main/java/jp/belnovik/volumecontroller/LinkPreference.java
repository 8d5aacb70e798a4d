/*
 * A preference row that opens the URL given in its url XML attribute with an ACTION_VIEW intent
 * when tapped. If the attribute is missing or empty, a tap does nothing.
 */
package jp.belnovik.volumecontroller;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

public class LinkPreference extends Preference {
	private String mUrl;
	
	public LinkPreference(Context context) {
		// With null attributes, no url is read, so mUrl stays null and onClick does nothing.
		this(context, null);
	}
	
	public LinkPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
		// 属性に定義した URL を取得
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinkPreference);
	    mUrl = a.getString(R.styleable.LinkPreference_url);
		// The typed array must be recycled once the value has been read.
		a.recycle();
	}

	@Override
	protected void onClick() {
		// Checks for null before calling equals, because a missing attribute yields null.
		if (mUrl != null && !mUrl.equals("")){
        	// アクセス
	       	Uri uri = Uri.parse(mUrl);
           	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
           	getContext().startActivity(intent);
	    }
	}
}
