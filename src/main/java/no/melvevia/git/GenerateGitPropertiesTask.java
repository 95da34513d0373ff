package no.melvevia.git;

import java.util.UUID;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/**
 * Task that generates git information properties file.
 * <p>
 * This task is not cacheable by default, since the repository state
 * is not tracked by Gradle.
 */
@DisableCachingByDefault(because = "Git properties depend on repository state which is not tracked by Gradle")
public abstract class GenerateGitPropertiesTask extends DefaultTask {

  public static final String TASK_NAME = "generateGitProperties";
  private static final String DEFAULT_TARGET_PATH = "git-info/git.properties";

  private final GitPropertiesProvider gitPropertiesProvider;

  /**
   * Git describe output, or a random value when it is not available.
   * By convention wired from GitPropertiesProvider.describe.
   */
  @Input
  public abstract Property<String> getGitDescribe();

  @OutputFile
  public abstract RegularFileProperty getOutputFile();

  public GenerateGitPropertiesTask() {
    this.gitPropertiesProvider = new GitPropertiesProvider(getProject());
    // Evaluated lazily when Gradle reads the input; a blank describe becomes a fresh UUID, which
    // makes the input differ on every run so the task is never up to date.
    getGitDescribe().convention(getProject().provider(this::describeOrFallback));

    // Resolved against the build directory lazily, so a relocated build directory is picked up.
    getOutputFile().convention(getProject().getLayout().getBuildDirectory().file(DEFAULT_TARGET_PATH));
  }

  private String describeOrFallback() {
    String describe = gitPropertiesProvider.describe();
    if (describe == null || describe.isBlank()) {
      return UUID.randomUUID().toString();
    }
    return describe;
  }

  @TaskAction
  void generate() {
    try {
      // content() is computed here at execution, not taken from the describe input, so the file
      // reflects the repository state when the task runs.
      FileWriterMethods.writeToFile(getOutputFile().get().getAsFile(), gitPropertiesProvider.content());
    } catch (Exception e) {
      // Any failure, including a null content when properties could not be assembled, fails the
      // task.
      throw new RuntimeException("Failed to generate git.properties", e);
    }
  }
}
