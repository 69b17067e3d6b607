/*
 * Builds one message codec, typed to TestMessage2, from the protocol factory's shared instance and
 * hands it out to callers. The codec is created once, when the class is initialized, and kept in a
 * static field, so every caller gets the same object. Building it means chaining builder calls
 * that register workspace and file descriptions, fork and JVM settings, and a session identifier
 * as value types. Session, command, failure and payload types are registered as message types.
 * Nothing else in the class holds state.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.registry;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.MessageCodec;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.SessionId;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage2;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ClientPath;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.DeclaredOutputPath;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.CloseSessionRemotelyCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.CloseSessionRemotelyFailed;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.DisposeCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ExecuteTestsPartition;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ForkOptions;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ForkRejected;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.JavaVersion2;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.PayloadMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ProcessFailed;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ProcessedResourcePath;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ReadyCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.RemoteJvmArgs;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.RequiredFile;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.SessionFailed;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ShutdownCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.StartSessionCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.StopCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceOptions;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;
import com.torronix.develocity.testdistribution.worker.obfuscated.serialization.ProtocolFactory;

/**
 * Has no instance fields or instance methods, so creating an instance gives nothing beyond the
 * static accessor.
 */
public class WorkerTypeRegistry {

  /**
   * The builder chain runs while the class is being initialized, so an exception thrown by any
   * register call or by build surfaces on first use of this class. Most entries are passed as the
   * types' TYPE constants, but RemoteJvmArgs, its nested JdwpJvmArg and SessionId are passed as
   * class literals. A new protocol type has to be added here before this codec is built.
   */
  private static final MessageCodec<TestMessage2> registry = MessageCodec.builder(ProtocolFactory.instance())
    .registerValueTypes(
      WorkspaceOptions.TYPE,
      WorkspaceRoot.TYPE,
      RequiredFile.TYPE,
      ProcessedResourcePath.TYPE,
      DeclaredOutputPath.TYPE,
      ClientPath.TYPE
    )
    .registerValueTypes(
      ForkOptions.TYPE,
      JavaVersion2.TYPE,
      RemoteJvmArgs.class,
      RemoteJvmArgs.JdwpJvmArg.class
    )
    .registerMessageTypes(
      StartSessionCommand.TYPE
    )
    .registerMessageTypes(
      DisposeCommand.TYPE,
      SessionFailed.TYPE,
      CloseSessionRemotelyCommand.TYPE
    )
    .registerValueTypes(
      SessionId.class
    )
    .registerMessageTypes(
      ShutdownCommand.TYPE,
      CloseSessionRemotelyFailed.TYPE,
      ExecuteTestsPartition.TYPE
    )
    .registerMessageTypes(
      ForkRejected.TYPE
    )
    .registerMessageTypes(
      StopCommand.TYPE,
      ProcessFailed.TYPE,
      ReadyCommand.TYPE,
      PayloadMessage.TYPE
    )
    .build();

  /**
   * Returns the same codec on every call; no new codec is built and no registration is repeated.
   */
  public static MessageCodec<TestMessage2> getRegistry() {
    return registry;
  }
}
