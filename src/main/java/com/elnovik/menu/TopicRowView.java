/*
 * Draws one topic row with a name and three mutually exclusive buttons (block, star, default) and
 * saves the chosen type to the topic database. The constructor taking a topic name inflates,
 * attaches and initializes at once. The XML constructors only inflate and leave attaching and
 * initializing to onFinishInflate, where no topic name has been set. A click that changes the type
 * replaces the topic's stored record and, for block or star, logs an analytics event.
 */
package com.elnovik.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;

public class TopicRowView extends LinearLayout
{
    private View mView;

    private TextViewPlus txtTopicName;

    /**
     * This is the source-list label sent with analytics events; it is set through setFromWichList.
     */
    private String mFromWichList;

    private TextViewPlus mBtnDefault;

    private Context mContext;

    private ImageButton imgBlockTopic, imgFavouriteTopic;

    private String mTopicName;

    private TopicDBAdapter topicAdapter;

    private Topic tempTopic;

    // 1 = blocked, 0 = starred, -1 = default
    private int type = 1;

    /**
     * Init and clicks keep this equal to type; setType changes type and the buttons but leaves
     * this as it was.
     */
    private int currentType;

    private boolean mFromWizard;

    public TopicRowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.mContext = context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because attachToRoot is false, the row is added as a child only in onFinishInflate.
        mView = mInflater.inflate(R.layout.topic_row_view, this, false);
    }

    public TopicRowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = mInflater.inflate(R.layout.topic_row_view, this, false);
    }

    public TopicRowView(Context context, String topicName, int topicType)
    {
        super(context);
        this.mContext = context;
        this.type = topicType;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = mInflater.inflate(R.layout.topic_row_view, this, false);
        mTopicName = topicName;
        // The row must be added before initView, which finds the buttons through this view's
        // findViewById.
        addView(mView);
        initView();
    }

    public void setFromWichList(String name)
    {
        mFromWichList = name;
    }

    public void setFromWizard(boolean b)
    {
        mFromWizard = b;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // On the XML path mTopicName is still null here, so the name text and tempTopic hold null.
        addView(mView);
        initView();
    }

    private void initView()
    {
        imgBlockTopic = (ImageButton) findViewById(R.id.imgBlockTopic);
        imgFavouriteTopic = (ImageButton) findViewById(R.id.imgFavoriteTopic);
        mBtnDefault = (TextViewPlus) findViewById(R.id.btnDefaultTopic);
        txtTopicName = (TextViewPlus) findViewById(R.id.txtTopicName);
        imgBlockTopic.setOnClickListener(clickListener);
        imgFavouriteTopic.setOnClickListener(clickListener);
        mBtnDefault.setOnClickListener(clickListener);
        topicAdapter = TopicDBAdapter.getInstance(mContext);
        // One Topic object is reused for every change and carries the topic name into each
        // database write.
        tempTopic = new Topic();
        tempTopic.setTopicName(mTopicName);
        txtTopicName.setText(mTopicName);
        currentType = type;
        setImageSelecion(type);
    }

    public String getTopic()
    {
        return mTopicName;
    }

    public void setType(int t)
    {
        this.type = t;
        setImageSelecion(t);
    }

    /**
     * Index 0 selects only the star and grays the default text; index -1 selects only the default
     * button and gives it the secondary color.
     */
    protected void setImageSelecion(int index)
    {
        imgBlockTopic.setSelected(index == 1);
        imgFavouriteTopic.setSelected(index == 0);
        mBtnDefault.setSelected(index == -1);
        if (mBtnDefault.isSelected())
        {
            mBtnDefault.setTextColor(mContext.getResources().getColor(R.color.secondary));
        } else
        {
            mBtnDefault.setTextColor(mContext.getResources().getColor(R.color.gray_1));
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The old type is kept so that clicking the already selected button skips the database
            // write and the log.
            int previousType = type;
            String logEventNmae = null;
            if (v == imgBlockTopic)
            {
                type = 1;
                logEventNmae = "Topic blocked";
            } else if (v == imgFavouriteTopic)
            {
                type = 0;
                logEventNmae = "Topic starred";
            } else if (v == mBtnDefault)
            {
                // Resetting to default sets no event name, so it is not logged.
                type = -1;
            }

            currentType = type;
            setImageSelecion(type);
            if (previousType != type)
            {
                // Deleting by name and then adding replaces the record, so each topic name keeps a
                // single stored type.
                topicAdapter.deleteByTopicName(mTopicName);
                tempTopic.setTopicType(type);
                tempTopic.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
                // Only a starred topic is marked as followed; blocked and default topics are not.
                if (type == 0)
                {
                    tempTopic.setFollowed(true);
                } else
                {
                    tempTopic.setFollowed(false);
                }
                topicAdapter.addTopic(tempTopic);

                if (logEventNmae != null)
                {
                    AnalyticsManager.log(logEventNmae,
                            EventParameter.from("Topic name", tempTopic.getTopicName()),
                            EventParameter.from("From", mFromWichList),
                            EventParameter.from("From Wizard", Boolean.toString(mFromWizard))
                    );
                }

            }
        }
    };

    /**
     * Returns the type from init or the latest click; setType does not update it.
     */
    public int getCurrentType()
    {
        return currentType;
    }

}
