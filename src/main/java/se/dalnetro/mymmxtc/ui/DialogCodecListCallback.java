/*
 * Receives every visible codec entry with its checked state when the DialogList select button is
 * pressed.
 */
package se.dalnetro.mymmxtc.ui;

import java.util.List;

import se.dalnetro.mymmxtc.base.CodecSettingItem;

public abstract class DialogCodecListCallback {

    public abstract void selected(List<CodecSettingItem> codecs);

}
