package com.brareno.core.internal.request;

import android.util.Base64;

import com.brareno.core.internal.request.dto.ApiAuthType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A request that carries files: makeCompositeReqParam replaces each file param (a path) by the
 * file's content in Base64, so the file travels in the body with the other params.
 */
public abstract class CompositeUrlRequest<Result, Response> extends UrlRequest<Result, Response> {
	private final String[] fileParams;

	public CompositeUrlRequest(HttpMethod method, String rawUrl, ApiAuthType authType, String... fileParams) {
		super(method, rawUrl, authType);
		this.fileParams = fileParams;
	}

	public void makeCompositeReqParam(Map<String, Object> params) {
		for (String name : fileParams) {
			Object path = params.get(name);
			if (path == null) {
				continue;
			}
			File file = new File(path.toString());
			byte[] content = new byte[(int) file.length()];
			try (InputStream in = new FileInputStream(file)) {
				int read = 0;
				for (int n; read < content.length && (n = in.read(content, read, content.length - read)) > 0; ) {
					read += n;
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("cannot read " + file, e);
			}
			params.put(name, Base64.encodeToString(content, Base64.NO_WRAP));
		}
	}
}
