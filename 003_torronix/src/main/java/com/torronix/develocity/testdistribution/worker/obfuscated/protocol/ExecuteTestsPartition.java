/*
 * Protocol message that pairs a test execution command with a partition number, so one command can
 * be addressed to a specific partition.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ExecuteTestsCommand;

import org.immutables.value.Value;

@Value.Immutable
public interface ExecuteTestsPartition extends ProtocolMessage {
    Class<? extends ExecuteTestsPartition> TYPE = ImmutableExecuteTestsPartition.class;

    static ExecuteTestsPartition create(int partitionNumber, ExecuteTestsCommand executeTestsCommand) {
        return ImmutableExecuteTestsPartition.of(partitionNumber, executeTestsCommand);
    }

    int getPartitionNumber();

    ExecuteTestsCommand getExecuteTestsCommand();
}
