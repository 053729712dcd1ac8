/*
 * A button that changes its background image and its label together for each of five connection
 * states. Every state setter goes through show(). The constructor fixes black text and starts in
 * the idle state.
 */
package com.bramevik.supervpnfree.activity.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

/**
 * The main connect button: each connection state shows its own image and word.
 */
public class ConnectButton extends AppCompatButton {

	public ConnectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The text colour is set only here; state changes replace only the background and the
		// text.
		setTextColor(Color.BLACK);
		setIdleState();
	}

	public void setIdleState() {
		show(R.drawable.connect_btn_idle, R.string.connect_btn_desc_idle);
	}

	public void setConnectingState() {
		show(R.drawable.connect_btn_connecting, R.string.connect_btn_desc_connecting);
	}

	public void setConnectedState() {
		show(R.drawable.connect_btn_connected, R.string.connect_btn_desc_connected);
	}

	public void setDisconnectingState() {
		show(R.drawable.connect_btn_disconnecting, R.string.connect_btn_desc_disconnecting);
	}

	public void setErrorState() {
		show(R.drawable.connect_btn_error, R.string.connect_btn_desc_error);
	}

	/**
	 * image is a drawable resource and word is a string resource. Both are replaced together, so
	 * no state keeps the previous state's picture or word.
	 */
	private void show(int image, int word) {
		setBackgroundResource(image);
		setText(word);
	}
}
