package no.melvevia.git;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.language.jvm.tasks.ProcessResources;

/**
 * Gradle plugin that automatically generates a git.properties file containing
 * git repository information such as commit SHA, describe output, etc.
 */
public class GitInfoPlugin implements Plugin<Project> {

  @Override
  public void apply(Project project) {
    var gitInfo = project.getExtensions().create(ContaGitInfoExtension.EXTENSION_NAME, ContaGitInfoExtension.class);

    // Register the task
    TaskProvider<GenerateGitPropertiesTask> generateGitProperties = project.getTasks()
        .register(GenerateGitPropertiesTask.TASK_NAME, GenerateGitPropertiesTask.class,
            task -> task.onlyIf(t -> gitInfo.getEnabled().get()));

    // expose the git properties as compile-resources
    project.getPlugins()
        .withType(
            JavaPlugin.class, p -> {
              // Add to processResources if enabled
              project.getTasks().named("processResources", ProcessResources.class, processResources -> {
                // The flag is read when processResources is configured, so it must be set before
                // that task is realized.
                if (gitInfo.getAddToResources().get()) {
                  // Passing the task provider adds its output and an implicit task dependency.
                  processResources.from(generateGitProperties);
                }
              });

              // Add to JAR META-INF if enabled
              project.getTasks().named("jar", Jar.class, jar -> {
                if (gitInfo.getAddToMetaInf().get()) {
                  // Off by default; when on, the same file also lands under META-INF in the jar.
                  jar.from(generateGitProperties, copySpec -> {
                    copySpec.into("META-INF");
                  });
                }
              });
            }
        );
  }
}
