/*
 * Searches articles for the query in params[0] and parses the JSON response into a
 * SearchArticleModel. Because the task's result type is Void, the parsed model is passed through
 * the mResultModel field. onPostExecute calls onReceiveResult when that field is set and
 * onReceiveError otherwise.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.utilities.UrlEncoder;

public class GetSearchedArticleTask extends RetryNetworkTask<String, Void, Void>{

   public interface GetSearchArticles {
      void onReceiveResult(SearchArticleModel result);

      void onReceiveError();
   }

   private GetSearchArticles mResult;
   private Context mContext;
   private SearchArticleModel mResultModel;

   /**
    * Set by onCancelled; doInBackground skips the request when it is already true.
    */
   private boolean isCanceled = false;

   public GetSearchedArticleTask(Context context, GetSearchArticles mResult) {
      super(context);
      mContext = context;
      this.mResult = mResult;
      this.mContext = context;

   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
   }

   @Override
   protected Void doInBackground(String... params) {
      if (!isCanceled) {
         SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
         // URL example: host + "api3/" + subsystem + "/search/" + encoded query + ".json".
         String URL = String.format("%sapi3/%s/search/%s.json",
                 locale.getStaticContentHost(),
                 locale.getSubsystem(),
                 UrlEncoder.encode(params[0]));
         String jsonStr = execute(URL);
         // A parse exception is only printed, which leaves mResultModel null and leads to
         // onReceiveError.
         try {
            Gson gson = new Gson();
            mResultModel = gson.fromJson(jsonStr, SearchArticleModel.class);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
      return null;
   }

   @Override
   protected void onPostExecute(Void result) {
      // mResult is called without a null check, so a non-null callback must be passed to the
      // constructor.
      if (mResultModel != null) {
         mResult.onReceiveResult(mResultModel);
      } else {
         mResult.onReceiveError();
      }
      super.onPostExecute(result);
   }

   @Override
   protected void onCancelled() {
      isCanceled = true;
      super.onCancelled();
   }
}
