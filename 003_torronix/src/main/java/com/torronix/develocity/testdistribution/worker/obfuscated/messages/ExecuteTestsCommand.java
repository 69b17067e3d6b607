package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.util.List;

import org.immutables.value.Value;

/**
 * Sent by the worker to the test JVM: run these test classes, filtered by the criteria.
 */
@Value.Immutable
public interface ExecuteTestsCommand extends TestMessage {
  Class<? extends ExecuteTestsCommand> TYPE = ImmutableExecuteTestsCommand.class;

  static ExecuteTestsCommand create(List<String> testClasses, TestSelectionCriteria criteria) {
    return ImmutableExecuteTestsCommand.of(testClasses, criteria);
  }

  List<String> getTestClasses();

  TestSelectionCriteria getCriteria();
}
