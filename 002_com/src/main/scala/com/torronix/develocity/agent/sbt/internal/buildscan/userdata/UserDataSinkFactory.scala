/*
 * Assembles the user-data sink. One UserDataCollector reports through a FeedbackAdapter and uses
 * JOIN_WITH_PREFIX exclusion mode. The dispatcher sends to the build event sink and converts each
 * tag, named value and link into its sbt event-model type.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan.userdata

import java.util.function.Supplier

import com.torronix.scan.eventmodel.sbt.{SbtUserLink_1_0, SbtUserNamedValue_1_0, SbtUserTag_1_0}
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.feedback.{FeedbackAdapter, FeedbackReporter}
import com.torronix.scan.plugin.internal.buildscan.userdata.UserDataExclusionTracker.ExclusionMode
import com.torronix.scan.plugin.internal.buildscan.userdata.{UserDataCollector, UserDataDispatcher, UserLink, UserNamedValue, UserTag}

private[internal] object UserDataSinkFactory {

  def create(eventSink: BuildEventSink, feedbackReporter: Supplier[FeedbackReporter]): ExclusionAwareSink = {

    val collector = new UserDataCollector(new FeedbackAdapter(feedbackReporter), ExclusionMode.JOIN_WITH_PREFIX)
    // The collector is passed twice, as the exclusion tracker and as the dispatcher's collector,
    // so clearExclusions resets the state the dispatcher uses.
    new ExclusionAwareSink(collector, UserDataDispatcher.create(eventSink, collector,
      (tag: UserTag) => new SbtUserTag_1_0(tag.tag),
      (value: UserNamedValue) => new SbtUserNamedValue_1_0(value.name, value.value),
      (link: UserLink) => new SbtUserLink_1_0(link.label, link.url))
    )
  }

}
