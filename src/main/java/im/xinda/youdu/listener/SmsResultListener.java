package im.xinda.youdu.listener;

import im.xinda.youdu.item.SmsInfo;

import java.util.List;

/**
 * Receives SMS read from the device's message store.
 */
public interface SmsResultListener {
    void onNewSms(SmsInfo sms);

    void onSmsList(int total, List<SmsInfo> smsList);
}
