/*
 * Keeps a process-wide list of five tag definitions, fetched from the content host and cached in
 * shared preferences for an hour, together with the user's tag votes per item, and posts vote
 * changes to the server. The static tags list and validTagsResponse gate the static helpers:
 * canShowTags must be true for getTag, colorOf, isValidTag and isClusterBound to return real
 * results. Per-item tag counts are held in itemTags, filled by setTags and changed by
 * persistInMemory and cancelTag. The user's own votes are held in votedTags, loaded from the
 * database at construction. Cluster-bound tags are counted across all items of a cluster; other
 * tags are counted only on the current item.
 */
package com.elnovik.extras;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.data.DataManager;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.TagView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * This class is responsible on managing tags operations.
 */
public class TagsManager
{
	/**
	 * Listener notified when an item has been tagged.
	 */
	public interface TagsActionsListener
	{
		/**
		 * call back method used to indicate that an item has been tagged.
		 *
		 * @param itemId - the id of the tagged item.
		 * @param tag    - the object which represent the tag which has been used for tagging.
		 */
		void onItemTagged(long itemId, Tag tag);
	}

	public static final String TAG = "TagsManager";

	private static String URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
	private static String URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
	private static String URL_TAGS = URL_BASE + "api/tags.json";

	public static String URL_POST_TAG = URL_BASE_HTTPS + "api/post_tag.json";
	public static String URL_USER_TAGS = URL_BASE_HTTPS + "api/get_user_item_tags.json";

	/**
	 * Set before the tags request and cleared in both callbacks, so only one network fetch runs at
	 * a time.
	 */
	private boolean fetchInProgress;

	/**
	 * Application context, so the singleton does not keep a reference to an activity.
	 */
	private Context mCon;

	/**
	 * votedTags - the voted tag name per item id.
	 * itemTags - the tags list per item id.
	 */
	private LongSparseArray<String> votedTags;
	/**
	 * itemTags is kept only in memory and starts empty. votedTags is seeded from the database in
	 * the constructor.
	 */
	private LongSparseArray<List<Tag>> itemTags;

	/**
	 * fetchTags accepts a response only with exactly five tags, and initColors reads five fallback
	 * colors by position, so both depend on this count.
	 */
	public static final int TAGS_COUNT = 5;

	private static TagsManager mInstance = null;
	private final HTTPSConnection client;

	/**
	 * c'tor - will make the relevant initialisations (like initialising some of the data members and so on).
	 */
	private TagsManager(Context con)
	{
		mCon = con.getApplicationContext();

		client = new HTTPSConnection(mCon);
		votedTags = ItemMetaDataDbAdapter.getInstance(mCon).getVotedTags();
		itemTags = new LongSparseArray<>();
		// The first getInstance call therefore already starts a network fetch or restores the
		// cached tag list.
		fetchTags();
	}

	public static TagsManager getInstance(Context con)
	{
		if (mInstance == null)
		{
			// Only the context from the first call is used; later calls return the existing
			// instance and ignore their argument.
			mInstance = new TagsManager(con);
		}
		return mInstance;
	}

	public void fetchTags()
	{
		if (isValidLanguageForTags())
		{
			// The network is used only when no fetch is running and the "tags_r_t" timestamp is
			// older than one hour. In every other case, including while a fetch is still running,
			// the cached JSON is parsed instead.
			if (!fetchInProgress && CacheUtil.isCacheExpired("tags_r_t", TimeUnit.HOURS.toMillis(1)))
			{
				fetchInProgress = true;
				// Cleared before the request, so canShowTags reports false until a five-tag
				// response arrives. After a failure it stays false.
				validTagsResponse = false;

				client.getDataAsync(URL_TAGS, new Callback()
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
						fetchInProgress = false;
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						// Reset before the success check, so a failed or unparsable response
						// cannot block later fetches.
						fetchInProgress = false;

						if (response.isSuccessful())
						{
							String body = response.body().string();

							try
							{
								Type returnTYPE = new TypeToken<ArrayList<Tag>>()
								{
								}.getType();
								Gson gson = new Gson();
								// The shared list is replaced before the size check, so a bad
								// response still overwrites it. Only validTagsResponse keeps
								// canShowTags false in that case.
								tags = gson.fromJson(body, returnTYPE);

								if (tags != null && tags.size() == 5)
								{
									initColors();
									// The body and its timestamp are stored only for a valid
									// five-tag list, so the cache branch can reuse it within the
									// hour.
									SharedPreference.writeString("tags_r", body);
									SharedPreference.writeLong("tags_r_t", System.currentTimeMillis());

									validTagsResponse = true;
								}
							} catch (RuntimeException e)
							{
								LOGE(TAG, e.getMessage());
								LOGI(TAG, "Can not parse tags response");
							}
						}
					}
				});
			} else
			{
				try
				{
					String response = SharedPreference.readString("tags_r", "");

					Type returnTYPE = new TypeToken<ArrayList<Tag>>()
					{
					}.getType();
					Gson gson = new Gson();
					tags = gson.fromJson(response, returnTYPE);

					if (tags == null || tags.size() != 5)
					{
						validTagsResponse = false;
						// A stored value that does not parse to exactly five tags is erased, so it
						// is not parsed again later.
						SharedPreference.writeString("tags_r", "");
					} else
					{
						initColors();
						validTagsResponse = true;
					}
				} catch (RuntimeException e)
				{
					LOGE(TAG, e.getMessage());
					LOGI(TAG, "Can not parse tags response");
				}
			}
		} else
		{
			validTagsResponse = false;
		}
	}

	/**
	 * Each tag takes its color from the server's hex string, with "#" prepended when missing;
	 * "ff0000" becomes "#ff0000", which parses to red. An empty or unparsable string falls back to
	 * the resource color at the same position.
	 */
	private void initColors()
	{
		if (tags.size() != TAGS_COUNT)
		{
			LogUtils.LOGW(TAG, "Could not initialize tags colors");
			return;
		}

		int colors[] = new int[TAGS_COUNT];
		colors[0] = ContextCompat.getColor(mCon, R.color.tag1);
		colors[1] = ContextCompat.getColor(mCon, R.color.tag2);
		colors[2] = ContextCompat.getColor(mCon, R.color.tag3);
		colors[3] = ContextCompat.getColor(mCon, R.color.tag4);
		colors[4] = ContextCompat.getColor(mCon, R.color.tag5);

		for (int i = 0; i < TAGS_COUNT; i++)
		{
			String colorString = tags.get(i).getHexColor();

			if (!TextUtils.isEmpty(colorString))
			{
				try
				{
					int color = Color.parseColor(validateColor(colorString));
					tags.get(i).setColor(color);
				} catch (IllegalArgumentException e)
				{
					tags.get(i).setColor(colors[i]);
				}
			} else
			{
				tags.get(i).setColor(colors[i]);
			}
		}
	}

	private String validateColor(String colorString)
	{
		// Only adds the "#" prefix. A malformed value makes Color.parseColor throw
		// IllegalArgumentException, which initColors catches.
		return colorString.startsWith("#") ? colorString : "#" + colorString;
	}

	/**
	 * These fields are static, so every static helper and every instance reads the same list and
	 * validity flag.
	 */
	private static List<Tag> tags;
	private static boolean validTagsResponse;

	public static boolean canShowTags()
	{
		return validTagsResponse && tags != null && tags.size() == TAGS_COUNT;
	}

	/**
	 * Posts the given tag for the item to the server; an empty tag name clears the vote.
	 */
	public void postTag(final long itemId, final Tag tag)
	{

		// Posting requires a normal or silent login; otherwise the vote is only logged and dropped
		// here.
		if (CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently())
		{
			if (itemId == 0)
			{
				LOGW(TAG, "cancelTag , itemId = 0");
				return;
			}

			JsonObject jsonObject = CommentsManager.getBaseJsonObject();
			// A tag with an empty name leaves out the "tag" property. cancelTag relies on this to
			// clear the vote on the server.
			if (!TextUtils.isEmpty(tag.getName())) jsonObject.addProperty("tag", tag.getName());
			jsonObject.addProperty("forArticle", itemId);

			HTTPSConnection client = new HTTPSConnection(mCon);
			client.postDataAsync(URL_POST_TAG, jsonObject.toString(), new Callback()
			{
				@Override
				public void onFailure(Call call, IOException e)
				{
					LOGI(TAG, "Error posting tag");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					if (response.isSuccessful())
					{
						LOGI(TAG, "Tagged posted successfully - " + tag);
					} else
					{
						LOGI(TAG, "Error posting tag");
					}
				}
			});
		} else
		{
			LOGW(TAG, "Could not post tag without being logged in first!");
		}
	}

	/**
	 * tagID is a position in the five-tag list, so it must be between 0 and 4. When tags cannot be
	 * shown, a placeholder Tag("") is returned instead.
	 */
	public static Tag getTag(int tagID)
	{
		if (!canShowTags())
		{
			Log.w(TAG, "Calling getTag while canShowTag is false, returning dummy tag");
			return new Tag("");
		}

		return tags.get(tagID);
	}

	/**
	 * For a cluster-bound tag, a vote on any cluster item counts. Otherwise only the name recorded
	 * for itemId is compared.
	 */
	public boolean isTagVoted(Tag tag, long itemId, List<Long> clusterItems)
	{
		String lastVotedTag = votedTags.get(itemId);

		if (isClusterBound(tag))
		{
			return isTagVotedInAnyItem(tag, clusterItems);
		} else
		{
			return !TextUtils.isEmpty(lastVotedTag) && lastVotedTag.equals(tag.getName());
		}
	}

	public String getVotedTag(long itemId)
	{
		return votedTags.get(itemId);
	}

	/**
	 * Clears the vote in the database and in memory, then posts an empty-name copy of the tag. The
	 * local count drops by one, for example from 3 to 2; an entry whose count is 1 or less is
	 * removed.
	 */
	public void cancelTag(long itemId, Tag tag)
	{
		LOGI(TAG, "cancelTag - " + tag);

		if (itemId == 0)
		{
			LOGW(TAG, "cancelTag , itemId = 0");
			return;
		}

		ItemMetaDataDbAdapter.getInstance(mCon).setTag(null, itemId);

		List<Tag> tags = itemTags.get(itemId);

		if (tags != null && tags.contains(tag))
		{
			Tag thisTag = tags.get(tags.indexOf(tag));
			if (thisTag.getCount() <= 1)
			{
				tags.remove(thisTag);
			} else
			{
				thisTag.setCount(countOfTag(tags, tag, itemId) - 1);
			}
		}

		votedTags.remove(itemId);

		// A copy is posted so the caller's tag keeps its name.
		Tag postedTag = new Tag(tag);
		postedTag.setName("");
		postTag(itemId, postedTag);
	}

	/**
	 * Returns false only when there is no network or itemId is 0. When the user is not logged in,
	 * the vote is stored locally and posted after a silent login.
	 */
	public boolean voteTag(final long itemId, List<Long> items, Tag tag)
	{
		if (!NetworkUtil.isNetworkAvailable(mCon))
		{
			return false;
		}

		if (itemId == 0)
		{
			LOGW(TAG, "cancelTag , itemId = 0");
			return false;
		}

		LOGI(TAG, "votingTag - " + tag);

		if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently())
		{
			persistInMemory(itemId, tag);
			loginAnonymouslyForTags(itemId, tag);

		} else
		{
			// If the same tag is already voted, the vote is cancelled. If a different
			// cluster-bound vote exists, that vote is cancelled and the new one is stored and
			// posted. Any other existing vote leaves the state unchanged.
			Tag existingVoteTag = getVotedTag(tag, itemId, items);
			LOGI(TAG, "found existingVoteTag - " + existingVoteTag);

			if (existingVoteTag != null)
			{
				// user is trying the same vote - remove
				if (tag.equals(existingVoteTag))
				{
					cancelTag(existingVoteTag.getItemId(), tag);
				}
				// remove existing item vote and vote new tag
				else if (isClusterBound(existingVoteTag))
				{
					cancelTag(existingVoteTag.getItemId(), existingVoteTag);
					persistInMemory(itemId, tag);
					postTag(itemId, tag);
				}
			} else
			{
				// item is not tagged yet, can post the new tag
				persistInMemory(itemId, tag);
				if (CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently())
					postTag(itemId, tag);
			}
		}
		return true;
	}

	/**
	 * For a cluster-bound tag, returns the first cluster item that has any vote, as a Tag carrying
	 * that item's id. Otherwise, a vote on itemId is returned only when it equals the tag or is
	 * cluster-bound. A different, non-cluster-bound vote gives null, so voteTag posts the new tag
	 * over it.
	 */
	private Tag getVotedTag(Tag tag, long itemId, List<Long> clusterItems)
	{
		if (isClusterBound(tag))
		{
			for (Long i : clusterItems)
			{
				String votedTagName = getVotedTag(i);
				if (!TextUtils.isEmpty(votedTagName))
				{
					Tag votedTag = new Tag(votedTagName);
					votedTag.setItemId(i);

					return votedTag;
				}
			}
		} else if (!TextUtils.isEmpty(getVotedTag(itemId)))
		{
			Tag votedTag = new Tag(getVotedTag(itemId));
			votedTag.setItemId(itemId);

			// another tag that is not cluster-bound is replaced by the post of the new one
			return tag.equals(votedTag) || isClusterBound(votedTag) ? votedTag : null;
		}
		return null;
	}

	private void persistInMemory(long itemId, Tag tag)
	{
		if (itemId == 0)
		{
			LOGW(TAG, "cancelTag , itemId = 0");
		}

		// When itemId is 0 this is only logged; the vote is still written to the database and to
		// memory.
		ItemMetaDataDbAdapter.getInstance(mCon).setTag(tag, itemId);
		votedTags.put(itemId, tag.getName());

		List<Tag> tags = itemTags.get(itemId);

		if (tags == null)
		{
			tags = new ArrayList<>();
			setTags(itemId, tags);
		}

		// An existing entry's count is raised by one, for example from 2 to 3. Otherwise the
		// caller's tag object itself is given count 1 and added to the list.
		if (tags.contains(tag))
		{
			Tag thisTag = tags.get(tags.indexOf(tag));
			thisTag.setCount(countOfTag(tags, tag, itemId) + 1);
		} else
		{
			tag.setCount(1);
			tags.add(tag);
		}
	}

	/**
	 * True when the tag equals the recorded vote of any cluster item (cluster-bound case) or of
	 * itemId.
	 */
	private boolean isCancelVote(Tag tag, long itemId, List<Long> clusterItems)
	{
		if (isClusterBound(tag))
		{
			for (Long i : clusterItems)
			{
				String votedTagName = votedTags.get(i);

				if (!TextUtils.isEmpty(votedTagName) && tag.equals(new Tag(votedTagName)))
				{
					return true;
				}
			}
		} else
		{
			String votedTagName = votedTags.get(itemId);

			if (tag.equals(new Tag(votedTagName)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares by name against each cluster item's recorded vote.
	 */
	private boolean isTagVotedInAnyItem(Tag tag, List<Long> clusterItems)
	{
		for (long t : clusterItems)
		{
			String lastVotedTag = votedTags.get(t);

			if (!TextUtils.isEmpty(lastVotedTag) && lastVotedTag.equals(tag.getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * will return the color that the given tag will have.
	 *
	 * @param tag - the tag to check on.
	 * @return the color of that tag.
	 */
	public static int colorOf(Tag tag)
	{
		// Color.BLUE is returned when tags cannot be shown or no known tag equals the given one.
		int color = Color.BLUE;
		if (!canShowTags())
		{
			return color;
		}
		for (Tag t : tags)
		{
			if (t.equals(tag))
			{
				color = t.getColor();
				break;
			}
		}
		return color;
	}

	/**
	 * Copies the five shared tags so per-item counts and item ids do not alter the shared list.
	 * Each copy's count comes from the combined tag lists of all cluster items.
	 */
	public ArrayList<Tag> getItemsTags(final long currentItem, final List<Long> clusterItems)
	{
		final ArrayList<Tag> cleanTags = new ArrayList<>();

		if (!canShowTags())
		{
			return cleanTags;
		}

		for (Tag t : tags)
		{
			cleanTags.add(new Tag(t));
		}

		final List<Tag> allItemsTags = getAllItemTags(clusterItems);

		for (Tag t : cleanTags)
		{
			t.setCount(countOfTag(allItemsTags, t, currentItem));
			t.setItemId(currentItem);
		}
		return cleanTags;
	}

	/**
	 * Returns null, not an empty list, when none of the items has a tag list.
	 */
	public List<Tag> getAllItemTags(final List<Long> items)
	{
		List<Tag> allItemsTags = null;
		for (long item_id : items)
		{
			List<Tag> temp = itemTags.get(item_id);

			if (temp != null)
			{
				if (allItemsTags == null)
				{
					allItemsTags = new ArrayList<>();
				}
				allItemsTags.addAll(temp);
			}
		}

		return allItemsTags;
	}

	/**
	 * Only known tags that are cluster-bound or belong to currentItemId are considered. The strict
	 * comparison keeps the first tag on a tie. Example: cluster-bound A with counts 2 and 3 on two
	 * items sums to 5, which beats B with count 4 on the current item.
	 */
	public Tag getMostVotedTag(final List<Tag> itemTags, final long currentItemId)
	{
		if (itemTags == null)
		{
			return null;
		}

		Tag mostVotedTag = null;
		int top = 0;

		for (Tag tag : itemTags)
		{
			if (isValidTag(tag) && (isClusterBound(tag) || tag.getItemId() == currentItemId))
			{
				int tagCount = countOfTag(itemTags, tag, currentItemId);

				if (tagCount > top)
				{
					top = tagCount;
					mostVotedTag = tag;
				}
			}
		}

		if (mostVotedTag != null)
		{
			mostVotedTag = new Tag(mostVotedTag);
			mostVotedTag.setCount(top);
		}

		return mostVotedTag;
	}

	private boolean isValidTag(Tag tag)
	{
		if (!canShowTags())
		{
			return false;
		}

		for (Tag t : tags)
		{
			if (t.equals(tag))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * will set the tags container with the given tags.
	 *
	 * @param item_id - the associated item_id.
	 * @param tag     - the list of tags.
	 */
	public void setTags(final long cluster_id, final long item_id, final List<Tag> tag)
	{
		// Records the item as part of the cluster in DataManager before storing its tags.
		DataManager.getInstance().addItemId(cluster_id, item_id);
		setTags(item_id, tag);
	}

	/**
	 * Colors come from the shared list at call time. The given list is stored as is, so later vote
	 * changes update it.
	 */
	public void setTags(final long item_id, final List<Tag> tag)
	{
		if (tag != null)
		{
			for (Tag t : tag)
			{
				t.setColor(colorOf(t));
				t.setItemId(item_id);
			}

			itemTags.put(item_id, tag);
		}
	}

	/*
	  Will return the passed tag count for the given item_id and it's cluster if this is a cluster bound tag.
	 */
	public static int countOfTag(List<Tag> items, Tag itemTag, long currentItemId)
	{
		int count = 0;

		if (itemTag != null && items != null && !items.isEmpty())
		{
			for (Tag t : items)
			{
				if (t == null)
				{
					continue;
				}

				if (isClusterBound(itemTag))
				{
					if (t.equals(itemTag))
					{
						count += t.getCount();
					}
				} else if (!isClusterBound(itemTag) && t.equals(itemTag) && t.getItemId() == currentItemId)
				{
					count = t.getCount();
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Looks only at this item's list and returns the count of the first equal entry, whether or
	 * not the tag is cluster-bound.
	 */
	public int countOfTag(long itemId, Tag tag)
	{
		List<Tag> temp = getAllItemTags(Collections.singletonList(itemId));
		Tag itemTag = tag;
		int count = 0;

		if (itemTag != null && temp != null && temp.contains(itemTag))
		{
			Tag t = temp.get(temp.indexOf(tag));
			count = t.getCount();
		}

		return count;
	}

	public void dump()
	{
	}

	public void getUserTags()
	{
		if (!isValidLanguageForTags())
		{
			return;
		}

		HTTPSConnection client = new HTTPSConnection(mCon);
		client.postDataAsync(URL_USER_TAGS, CommentsManager.getBaseJsonObject().toString(), new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				// The body is expected to be an object whose "userItemTags" array holds entries
				// with "tag" and "itemId". Only the database is written; votedTags in memory is
				// left as it is. A body of the wrong shape throws a runtime exception, which is
				// logged.
				if (response.isSuccessful())
				{
					try
					{
						String jsonString = response.body().string();

						JsonParser parser = new JsonParser();

						JsonArray array = parser.parse(jsonString).getAsJsonObject().getAsJsonArray("userItemTags");

						ArrayList<Tag> tempVotedTags = new ArrayList<>();
						String tempTag;
						long tempItemId;
						for (JsonElement o : array)
						{
							tempTag = o.getAsJsonObject().getAsJsonPrimitive("tag").getAsString();
							tempItemId = o.getAsJsonObject().getAsJsonPrimitive("itemId").getAsLong();

							tempVotedTags.add(new Tag(tempTag, tempItemId));
						}

						ItemMetaDataDbAdapter.getInstance(mCon).setVotedTags(tempVotedTags);
					} catch (RuntimeException e)
					{
						LOGE(TAG, e.getMessage());
					}
				}
			}
		});
	}

	public void loginAnonymouslyForTags(final long itemId, final Tag tag)
	{
		CommentsManager.getInstance(mCon).loginSilently(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				// The tag is posted only after the silent login succeeds. A failed login just
				// prints the stack trace.
				if (response.isSuccessful() && CommentsManager.isLoggedInSilently())
				{
					if (tag != null)
					{
						postTag(itemId, tag);
					}
				}
			}
		});
	}

	public static boolean isClusterBound(Tag tag)
	{
		// The flag is read from the shared list's entry that equals the given tag, not from the
		// given object. The result is false while tags cannot be shown.
		return canShowTags() && tags.contains(tag) && tags.get(tags.indexOf(tag)).isClusterBound();
	}

	public void onLanguageChanged()
	{
		// Clears the stored response and resets the timestamp key before refetching, so the
		// previous language's list is not reused from storage.
		SharedPreference.writeString("tags_r", "");
		CacheUtil.unExpire("tags_r_t");
		fetchTags();
	}

	public boolean isValidLanguageForTags()
	{
		LocaleManager mngr = LocaleManager.getInstance();

		if (mngr.isMultiLanguage())
		{
			String lang = mngr.getCurrentLocale().getLang();

			// In multi-language mode, only English, an empty language code, es, ru, de, it and fr
			// allow tags; "pt", for example, returns false. A single-language setup always allows
			// them.
			if (!lang.equals(Locale.ENGLISH.getLanguage()) && !TextUtils.isEmpty(lang) &&
					!lang.equals("es") &&
					!lang.equals("ru") &&
					!lang.equals("de") &&
					!lang.equals("it") &&
					!lang.equals("fr"))
			{
				return false;
			}

			return true;
		}

		return true;
	}

	public static void updateURLs()
	{
		URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
		URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
		URL_TAGS = URL_BASE + "api/tags.json";
		URL_POST_TAG = URL_BASE_HTTPS + "api/post_tag.json";
		URL_USER_TAGS = URL_BASE_HTTPS + "api/get_user_item_tags.json";
	}

	/**
	 * Returns the first view whose associatedWithTag is true for the tag, or null when none
	 * matches.
	 */
	public static TagView getAssociatedTagView(Tag tag, ArrayList<TagView> tags)
	{
		for (TagView tv : tags)
		{
			if (tv.associatedWithTag(tag))
			{
				return tv;
			}
		}

		return null;
	}
}
