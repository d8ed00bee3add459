package de.tordevo.dropya.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.exceptions.AuthException;
import de.tordevo.dropyalib.pojo.DropComment;

import java.util.List;

/**
 * Loads the comments of a drop from the backend; null when they can't be had. A refused key logs
 * out.
 */
public class CommentLoader extends AsyncTaskLoader<List<DropComment>> {
	private final int dropid;

	public CommentLoader(Context context, int dropid) {
		super(context);
		this.dropid = dropid;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<DropComment> loadInBackground() {
		try {
			return new DropRequest(DropYaConfig.getApiKey(getContext())).fetchComments(dropid);
		} catch (AuthException e) {
			DropYaConfig.logout(getContext());
			return null;
		}
	}
}
