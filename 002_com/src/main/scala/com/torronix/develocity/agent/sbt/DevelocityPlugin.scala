/*
 * Integrates Develocity into sbt builds as an auto plugin that adds global, build and
 * per-configuration settings, each guarded so that an sbt version that is too old or
 * binary-incompatible yields fewer settings instead of a load failure. When the build loads, the
 * onLoad hook reads the user configuration, applies the internal transformers and then
 * system-property overrides, and creates or refreshes the plugin context. The context lives in the
 * volatile `ctx` field and is reached by every other component through `contextAccess`, so they
 * see whatever context the latest load installed. Before the first successful load, `ctx` holds
 * the `DevelocitySbtPlugin` placeholder.
 */
package com.torronix.develocity.agent.sbt

import com.torronix.develocity.DevelocityException
import com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
import com.torronix.develocity.agent.sbt.internal._
import com.torronix.develocity.agent.sbt.internal.buildscan.{ActorFactory, BuildEventListener}
import com.torronix.develocity.agent.sbt.internal.buildscan.tests.ProjectTasks
import com.torronix.develocity.agent.sbt.internal.cache.compilation.OptionCodec
import com.torronix.develocity.agent.sbt.internal.cache.BuildCache2
import com.torronix.develocity.agent.sbt.internal.config.{DevelocitySettings, SystemPropertyOverrides}
import com.torronix.develocity.agent.sbt.internal.listeners._
import com.torronix.develocity.agent.sbt.internal.logging.MessageColors
import com.torronix.develocity.meta.versions.ProductVersions
import com.torronix.enterprise.version.buildagent.BuildAgentVersion
import com.torronix.obfuscation.Keep
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion
import com.torronix.scan.plugin.internal.bootstrap.setup.BuildScanBootstrap
import com.torronix.scan.plugin.internal.events.listener.ScanEventListener
import org.gradle.caching.internal.controller.BuildCacheController
import sbt.Append.appendSet
import sbt.Configurations.{Compile, IntegrationTest, Test}
import sbt.Keys._
import sbt.compiler.EvalReporter
import sbt.internal.inc.ModuleUtilities
import sbt.internal.util.BuildScanLoggerFactory.consoleAppender
import sbt.internal.util._
import sbt.internal.ProjectNavigation
import sbt.plugins.JvmPlugin
import sbt.{Def, _}

import scala.util.Try

@Keep
object DevelocityPlugin extends AutoPlugin {

  /**
   * sbt imports these keys and aliases into build definitions automatically, so build files can
   * use them without qualification.
   */
  @Keep
  object autoImport {

    val develocityConfiguration: SettingKey[DevelocityConfiguration] = SettingKey("develocityConfiguration", "Stores the Develocity configuration.")
    val develocityBuildInvocationId: TaskKey[String] = TaskKey("develocityBuildInvocationId", "Returns the unique identifier for the current build invocation.")
    val develocityBuildCacheClient: TaskKey[Option[BuildCacheController]] = TaskKey("develocityBuildCacheClient", "Stores the Develocity build cache client.")
    val develocityCompilationCachePull: TaskKey[Option[Long]] = TaskKey("develocityCompilationCachePull", "Pulls the compilation state from the build cache.")
    val develocityCompilationCachePush: TaskKey[Unit] = TaskKey("develocityCompilationCachePush", "Pushes the compilation state to the build cache.")
    val develocityCompilerOptionsConverter: TaskKey[OptionCodec] = TaskKey("develocityCompilerOptionsConverter", "Converts machine-dependent compiler options to a machine-independent representation.")
    val develocityEnableRemoteCacheAfterError: TaskKey[Unit] = TaskKey("develocityEnableRemoteCacheAfterError", "Re-enables the remote build cache after it was disabled due to errors.")
    val develocityCacheEntryVersion: SettingKey[Int] = SettingKey("develocityCacheEntryVersion", "The version of the cache entry.")
    val develocityProvisionAccessKey: TaskKey[Unit] = TaskKey("develocityProvisionAccessKey", "Provisions a new access key for this build environment.")
    val develocityBuildScanPublishPrevious: TaskKey[Unit] = TaskKey("develocityBuildScanPublishPrevious", "Publishes the build scan captured by the last build.")

    /**
     * Aliases to the configuration companion objects, so build files can construct configuration
     * values without importing the API package.
     */
    val DevelocityConfiguration: com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration.type = com.torronix.develocity.agent.sbt.api.configuration.DevelocityConfiguration
    val Server: com.torronix.develocity.agent.sbt.api.configuration.Server.type = com.torronix.develocity.agent.sbt.api.configuration.Server
    val BuildScan: com.torronix.develocity.agent.sbt.api.configuration.BuildScan.type = com.torronix.develocity.agent.sbt.api.configuration.BuildScan
    val Obfuscation: com.torronix.develocity.agent.sbt.api.configuration.Obfuscation.type = com.torronix.develocity.agent.sbt.api.configuration.Obfuscation
    val ProjectId: com.torronix.develocity.agent.sbt.api.configuration.ProjectId.type = com.torronix.develocity.agent.sbt.api.configuration.ProjectId
    val TestRetryConfiguration: com.torronix.develocity.agent.sbt.api.configuration.TestRetryConfiguration.type = com.torronix.develocity.agent.sbt.api.configuration.TestRetryConfiguration
    val TestRetry: com.torronix.develocity.agent.sbt.api.configuration.TestRetry.type = com.torronix.develocity.agent.sbt.api.configuration.TestRetry
    val FlakyTestPolicy: com.torronix.develocity.agent.sbt.api.configuration.FlakyTestPolicy.type = com.torronix.develocity.agent.sbt.api.configuration.FlakyTestPolicy
    val Publishing: com.torronix.develocity.agent.sbt.api.configuration.Publishing.type = com.torronix.develocity.agent.sbt.api.configuration.Publishing
    val Capture: com.torronix.develocity.agent.sbt.api.configuration.Capture.type = com.torronix.develocity.agent.sbt.api.configuration.Capture
    val BuildCache: com.torronix.develocity.agent.sbt.api.configuration.BuildCache.type = com.torronix.develocity.agent.sbt.api.configuration.BuildCache
    val LocalBuildCache: com.torronix.develocity.agent.sbt.api.configuration.LocalBuildCache.type = com.torronix.develocity.agent.sbt.api.configuration.LocalBuildCache
    val RemoteBuildCache: com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache.type = com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache
    val RemoteBuildCacheServer: com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCacheServer.type = com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCacheServer
    val LocalBuildCacheCleanup: com.torronix.develocity.agent.sbt.api.configuration.LocalBuildCacheCleanup.type = com.torronix.develocity.agent.sbt.api.configuration.LocalBuildCacheCleanup
    val UsernameAndPassword: com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache.UsernameAndPassword.type = com.torronix.develocity.agent.sbt.api.configuration.RemoteBuildCache.UsernameAndPassword

  }

  import autoImport._

  /**
   * Looks up two optional plugin objects by class name through this plugin's class loader; the
   * first that resolves wins, and the result is None when neither is on the classpath. Being lazy,
   * the lookup runs at most once.
   */
  private lazy val hydraPlugin = Try(ModuleUtilities.getCheckedObject[AutoPlugin]("com.triplequote.sbt.hydra.HydraPlugin", getClass.getClassLoader)).
    orElse(Try(ModuleUtilities.getCheckedObject[AutoPlugin]("com.torronix.sbt.develocity.DevelocityParallelCompilationPlugin", getClass.getClassLoader))).
    toOption

  /**
   * Adds the detected plugin as a requirement when present, so sbt orders this plugin's settings
   * after it; otherwise only JvmPlugin is required.
   */
  override def requires: Plugins = hydraPlugin.fold[Plugins](JvmPlugin)(hydraPlugin => JvmPlugin && hydraPlugin)

  /**
   * Enables the plugin automatically on every project where the required plugins are enabled.
   */
  override def trigger: PluginTrigger = allRequirements

  /**
   * Ordered configuration rewrites, empty by default, folded over the user configuration in
   * initializePlugin.
   */
  private val internalDevelocityConfigurationTransformers: SettingKey[Seq[DevelocityConfiguration => DevelocityConfiguration]] =
    SettingKey[Seq[DevelocityConfiguration => DevelocityConfiguration]]("internalDevelocityConfigurationTransformers", "Internal: Transformations to apply to produce the final Develocity configuration.")

  // supply values for global settings
  override def globalSettings: Seq[Def.Setting[_]] = {
    // Kept in a separate guarded block so that an incompatibility in the additional settings still
    // leaves the configuration key and its transformer list defined.
    gracefullyFailOnBinaryIncompatibility {
      Seq(
        develocityConfiguration := autoImport.DevelocityConfiguration.default,
        internalDevelocityConfigurationTransformers := Nil
      )
    } ++ gracefullyFailOnBinaryIncompatibility {
      initializeAdditionalSettings(internalGlobalSettings ++ ifSupportedSbtVersion(
        TaskDurationTracker.globalSettings(contextAccess) ++
        BuildCache2.globalSettings ++
        CleanScopesTracker.globalSettings(cleanScopesTracker)
      ))
    }
  }

  // supply values for build settings
  override def buildSettings: Seq[Def.Setting[_]] = {
    gracefullyFailOnBinaryIncompatibility {
      internalBuildSettings ++ ifSupportedSbtVersion {
        BuildCache2.buildSettings(contextAccess)
      }
    }
  }

  // supply values for project settings
  override def projectSettings: Seq[Def.Setting[_]] = {
    gracefullyFailOnBinaryIncompatibility {
      internalProjectSettings
    }
  }

  /**
   * Registered once at global scope; the onLoad hook here is the entry point that initializes the
   * plugin.
   */
  private def internalGlobalSettings: Seq[Def.Setting[_]] = Seq(
    develocityBuildInvocationId := ctx.getBuildAgentKey,
    // exclude plugin keys from lint checks
    excludeLintKeys ++= Set(
      develocityConfiguration,
      develocityConfiguration / logLevel,
      SbtCompat.policy.getSettingKey
    ),
    // for logging capture
    extraAppenders := {
      // Keeps the previously configured appender function and prepends a message-bus appender for
      // each scoped key. The bus is read from `ctx` each time the function runs, so once
      // initialization has replaced `ctx`, the current context's bus is used.
      val appendersFn = extraAppenders.value
      scopedKey => {
        val appender = consoleAppender(ctx.getMessageBus)
        appender +: appendersFn(scopedKey)
      }
    },
    // initialize the plugin once the build has been loaded
    onLoad := {
      // These values are read before the returned function is built, because sbt does not allow
      // `.value` inside the composed state function.
      val (isSupportedSbtVersion, isMetaBuild, onLoad) = (this.isSupportedSbtVersion.value, metaBuild.value, Keys.onLoad.value)
      // Meta builds keep the existing onLoad unchanged unless the meta-build setting is true in
      // the system properties.
      if (isMetaBuild && !DevelocitySettings.metaBuild.getOrDefault(sys.props, false)) onLoad // do not initialize on meta builds
      else {
        if (isSupportedSbtVersion) onLoad.andThen { s =>
          // When the compatibility policy does not match the extracted project, only the policy
          // name is logged as an error and the state passes through without initializing the
          // plugin.
          if (!SbtCompat.policy.matches(Project.extract(s))) {
            s.log.error(SbtCompat.policy.getName)
            s
          } else initializePlugin(s)
        }
        else onLoad.andThen(promptIncompatibleSbtVersion)
      }
    }
  )

  private def internalBuildSettings: Seq[Def.Setting[_]] = Seq(
    develocityBuildScanPublishPrevious := throwIfUnsupported {
      new BuildScanPublisher(contextAccess).publish()
    }.value,
    develocityProvisionAccessKey := throwIfUnsupported {
      new PluginInitializer(contextAccess).initialize()
    }.value
  )

  /**
   * Appends the compatibility-policy and task-cancel settings, both built against `contextAccess`,
   * to the given settings.
   */
  private def initializeAdditionalSettings(settings: Seq[Def.Setting[_]]): Seq[Def.Setting[_]] = {
    settings ++
    SbtCompat.policy.initialize(contextAccess) ++
    TaskCancelStrategyInitializer.initialize(contextAccess)
  }

  /**
   * Compile gets only build-cache settings; Test and IntegrationTest also get test settings.
   */
  private def internalProjectSettings: Seq[Def.Setting[_]] = {
    coursierSettings ++
    inConfig(Compile)(buildCacheSettings) ++
    inConfig(Test)(testSettings ++ buildCacheSettings) ++
    inConfig(IntegrationTest)(testSettings ++ buildCacheSettings)
  }

  /**
   * Use this for custom configurations. A configuration that extends Test, directly or
   * transitively, or that is forced, receives test settings plus build-cache settings; any other
   * receives build-cache settings only.
   */
  def develocitySettings(config: Configuration, forceTestSettings: Boolean = false): Seq[Def.Setting[_]] = {
    inConfig(config)(if (forceTestSettings || extendsTest(config)) testSettings ++ buildCacheSettings else buildCacheSettings)
  }

  def buildCacheSettings: Seq[Def.Setting[_]] = {
    ifSupportedSbtVersion(BuildCache2.getBuildSettings)
  }

  def testSettings: Seq[Def.Setting[_]] = {
    ifSupportedSbtVersion(ProjectTasks.instance().settings(contextAccess))
  }

  private def coursierSettings: Seq[Def.Setting[_]] = {
    ifSupportedSbtVersion(Seq(
      csrConfiguration := {
        // Wraps the existing Coursier logger so that cache activity is reported with the project
        // reference through the current plugin context.
        val ref = thisProjectRef.value
        val configuration = csrConfiguration.value
        configuration.withLogger(
          Some(DevelocityCoursierCacheLogger(contextAccess, ref, configuration.logger))
        )
      }
    ))
  }

  /**
   * Reads `ctx` on each call rather than capturing it, so components created at class
   * initialization still see a context installed later.
   */
  private val contextAccess: ContextProvider = () => ctx

  private val cleanScopesTracker = new CleanScopesTracker(contextAccess)

  /**
   * Replaced during onLoad and read through `contextAccess`; volatile makes the new value visible
   * to threads that read it afterwards.
   */
  @volatile
  private var ctx: PluginContext = DevelocitySbtPlugin

  /**
   * Follows extendsConfigs recursively. For example, a configuration extending A, where A extends
   * Test, returns true.
   */
  private def extendsTest(c: Configuration): Boolean = {
    def transitiveExtendees(c: Configuration): Set[Configuration] = {
      val extended = c.extendsConfigs.toSet
      extended ++ extended.flatMap(transitiveExtendees)
    }

    transitiveExtendees(c).contains(Test)
  }

  // using EvalReporter as a marker for supported sbt versions
  private def ifSupportedSbtVersion(settings: => Seq[Def.Setting[_]]): Seq[Def.Setting[_]] = {
    // Referencing the class forces it to load. If it is absent, the supported-version settings are
    // skipped and an empty sequence is returned.
    try {
      classOf[EvalReporter]
      settings
    } catch {
      case _: NoClassDefFoundError =>
        Seq.empty
    }
  }

  /**
   * Catches linkage errors raised while building the by-name settings, prints a yellow warning to
   * stderr and contributes no settings.
   */
  private def gracefullyFailOnBinaryIncompatibility(settings: => Seq[Def.Setting[_]]): Seq[Def.Setting[_]] = {
    try {
      settings
    } catch {
      case _: IncompatibleClassChangeError =>
        scala.Console.err.println(s"[${MessageColors.getYellow.apply("warn")}] $incompatibleSbtVersion")
        Seq.empty
    }
  }

  private def incompatibleSbtVersion = s"Version ${CurrentBuildAgentVersion.get} of the Develocity sbt plugin requires sbt $MinSbtSupportedVersion or later."

  /**
   * Def.ifS evaluates the version check first and runs only the selected branch, so the body never
   * executes on an unsupported version.
   */
  private def throwIfUnsupported[R](body: => R): Def.Initialize[Task[R]] = {
    Def.ifS(Def.task(isSupportedSbtVersion.value))(
      Def.task(body)
    )(
      Def.task {
        throw new DevelocityException(s"Task failed to execute. $incompatibleSbtVersion")
      }
    )
  }

  /**
   * Returns the given state after side effects on `ctx`, the message bus and the storage
   * directory, wrapped with a decorated logger.
   */
  private def initializePlugin(state: State): State = {
    val navigation = new ProjectNavigation(state)
    val buildSettings: DevelocityConfiguration =
      navigation.extracted.get(develocityConfiguration)

    val transformers = navigation.extracted.get(internalDevelocityConfigurationTransformers)
    // Function.chain applies the transformers in list order; with [a, b], the result is
    // b(a(config)), and with Nil the configuration is unchanged.
    val transformedBuildSettings = Function.chain(transformers)(buildSettings)
    // System properties are applied after the transformers, so they take precedence over
    // build-defined and transformed values.
    val transformedWithOverrides = SystemPropertyOverrides.applySystemProperties(transformedBuildSettings, SystemPropertyOverrides.systemProperties)

    BuildScanBootstrap.initialize()
    // On the first load, the placeholder is replaced by a new context with a fresh message bus,
    // listeners and exit and shutdown hooks. On later loads, for example after a reload, the
    // existing context derives a new one and publishes BuildReloaded instead of registering
    // everything again.
    if (ctx == DevelocitySbtPlugin) {
      ctx = SbtContextFactory.createContext(transformedWithOverrides, new SbtMessageBus(state.log), state)

      // register the event listeners
      ctx.getMessageBus.subscribe(BuildEventListener.instance())
      val scanEventListener = new ScanEventListener()
      ctx.getMessageBus.subscribe(ActorFactory.create(contextAccess, scanEventListener))
      // Published only after both listeners are subscribed, so each of them receives it.
      ctx.getMessageBus.publish(PluginInitialized)

      ShutdownHookRegistrar.registerExitHook(ctx)
      ShutdownHookRegistrar.registerShutdownHook()
    } else {
      ctx = ctx.createForState(transformedWithOverrides, state)
      ctx.getMessageBus.publish(new BuildReloaded(ctx))
    }

    ctx.getLogger.debug(s"Develocity plugin v${CurrentBuildAgentVersion.get} initialized")
    hydraPlugin.foreach { hydraPlugin =>
      ctx.getLogger.debug(s"${hydraPlugin.label} was detected in this build.")
    }

    SessionHook.instance().onStart(ctx, state)

    // The storage directory is created only when the path configuration is an SbtDirectories
    // instance.
    ctx.getPathConfig match {
      case p: SbtDirectories =>
        IO.createDirectory(p.storageDir.toFile)
      case _ =>
    }

    decorateLogger(state)
  }

  private def decorateLogger(state: State): State = {
    val logger = state.globalLogging.full
    logger match {
      // Any DelegatingLogger is left as is, so repeated loads do not stack another wrapper around
      // the full logger.
      case _: DelegatingLogger =>
        // do not wrap the logger twice
        state
      case _ =>
        // The full logger keeps its original output and also forwards to a logger that writes to
        // the plugin's message bus.
        val scanLogger = BuildScanLoggerFactory.createLogger(consoleAppender(ctx.getMessageBus))
        val globalLogging = state.globalLogging.copy(full = new DelegatingLogger(logger :: scanLogger :: Nil))
        state.copy(globalLogging = globalLogging)
    }
  }

  /**
   * Logs the minimum-version warning and returns the state unchanged.
   */
  private def promptIncompatibleSbtVersion(state: State): State = {
    state.log.warn(incompatibleSbtVersion)
    state
  }

  /**
   * Compares the global sbtVersion with the minimum supported version from the product metadata.
   */
  private lazy val isSupportedSbtVersion = Def.setting {
    BuildAgentVersion.parse((Global / sbtVersion).value).isAtLeast(MinSbtSupportedVersion)
  }

  /**
   * Reads the isMetaBuild flag of the local root project.
   */
  private lazy val metaBuild: Def.Initialize[Boolean] = Def.setting {
    (LocalRootProject / isMetaBuild).value
  }

  private val MinSbtSupportedVersion: BuildAgentVersion = ProductVersions.minSbtSupportedVersion

}
