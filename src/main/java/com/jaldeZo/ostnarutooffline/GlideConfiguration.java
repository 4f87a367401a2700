package com.jaldeZo.ostnarutooffline;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void a(GlideBuilder builder)	{
		// Sets PREFER_ARGB_8888 as the decode format on the given builder.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
