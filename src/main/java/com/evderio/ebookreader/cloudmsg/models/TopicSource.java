/*
 * Lazy singleton supplying topic lists for news and for the unauthorized case, with getTopics
 * returning the news list. getInstance builds the production source on its first call and reuses
 * it afterwards. Each getter returns a new array, so a caller changing it does not affect later
 * calls.
 */
package com.evderio.ebookreader.cloudmsg.models;

public abstract class TopicSource {
    public static TopicSource getInstance() {
        if (instance == null) {
            instance = new ProdTopicSource();
        }
        return instance;
    }

    public abstract Topic[] getNewsTopics();
    public abstract Topic[] getUnauthorizedTopics();

    /**
     * The topics of a signed-in account, as Session subscribes them: the news topics.
     */
    public Topic[] getTopics() {
        return getNewsTopics();
    }

    /**
     * Set by the first getInstance call and reused after that.
     */
    private static TopicSource instance;

    private static class ProdTopicSource extends TopicSource {
        @Override
        public Topic[] getNewsTopics() {
            return new Topic[]{
                    Topic.NEWS
            };
        }

        @Override
        public Topic[] getUnauthorizedTopics() {
            return new Topic[] {
                    Topic.UNAUTHORIZED
            };
        }
    }

    /**
     * Like the production source, but each list also includes the matching DEV_ topic.
     */
    private static class DevTopicSource extends TopicSource {
        @Override
        public Topic[] getNewsTopics() {
            return new Topic[]{
                    Topic.NEWS,
                    Topic.DEV_NEWS
            };
        }

        @Override
        public Topic[] getUnauthorizedTopics() {
            return new Topic[]{
                    Topic.UNAUTHORIZED,
                    Topic.DEV_UNAUTHORIZED
            };
        }
    }
}
