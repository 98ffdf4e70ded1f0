/*
 * Binds a list of DeviceInfo items to rows of the given layout through BaseQuickAdapter; convert
 * sets nothing, so each row shows its layout unchanged.
 */
package com.talriza.wifiplay.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.talriza.wifiplay.aidl.DeviceInfo;

import java.util.List;

public class DeviceInfoAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {


    public DeviceInfoAdapter(int layoutResId, List<DeviceInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceInfo item) {

    }
}
