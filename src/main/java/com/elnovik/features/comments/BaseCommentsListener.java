/*
 * Gives each CommentsManager.CommentsListener callback here an empty body, so a subclass such as
 * CommentsAdapterListener overrides only the events it reacts to and the rest are ignored.
 */
package com.elnovik.features.comments;

import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialNetwork;

import java.util.ArrayList;

public class BaseCommentsListener implements CommentsManager.CommentsListener {

	@Override
	public void onPosted(Comment comment, int position, long itemId) {

	}

	@Override
	public void onVoted(Comment comment, boolean upVote, long itemId) {

	}

	@Override
	public void onLoginIdentityChosen(LoginIdentity result, boolean usingSmartLock) {

	}

	/**
	 * The login result and promoting networks are ignored here.
	 */
	@Override
	public void onLogin(boolean success, boolean userInitiated, ArrayList<LoginIdentity> promotingNetworks) {

	}

	@Override
	public void onReplied(Comment comment, int position, long itemId) {

	}

	@Override
	public void onReported(Comment comment, long itemId) {

	}

	@Override
	public void onUserBlocked(String authorNetworkID) {

	}

	@Override
	public void onIdentityLinked(String originalNetwork, String targetNetwork) {

	}

	@Override
	public void onDisplayNameChanged(String newName) {

	}

	/**
	 * Errors are dropped unless a subclass overrides this method.
	 */
	@Override
	public void onError(int errorCode, Object... objects) {

	}

	@Override
	public void onLogout() {

	}

	@Override
	public void onMigrate(SocialNetwork targetNetwork) {

	}
}
