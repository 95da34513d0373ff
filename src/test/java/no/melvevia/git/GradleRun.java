package no.melvevia.git;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.TaskOutputsInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stands in for the `gradle` command, which cannot be installed here: builds the project in
 * Gradle's in-process ProjectBuilder, evaluates its build.gradle and runs the named tasks after
 * the tasks they depend on.
 * <p>
 * Usage: GradleRun &lt;project-dir&gt; &lt;task&gt;...
 */
public class GradleRun {

  public static void main(String[] args) {
    try {
      run(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
      System.out.println("BUILD SUCCESSFUL");
      System.exit(0);
    } catch (Exception e) {
      System.out.println("FAILURE: " + e.getMessage());
      for (var cause = e.getCause(); cause != null; cause = cause.getCause()) {
        System.out.println("> " + cause.getMessage());
      }
      // Gradle's services leave threads that are not daemons, so end here.
      System.exit(1);
    }
  }

  /**
   * Evaluates dir/build.gradle and runs the tasks; throws when a task fails.
   */
  public static Project run(File dir, String... taskNames) throws Exception {
    dir = dir.getCanonicalFile();
    // The user home stays outside the project, so the repository stays clean.
    var project = ProjectBuilder.builder()
        .withProjectDir(dir)
        .withName(dir.getName())
        .withGradleUserHomeDir(Files.createTempDirectory("gradle-home").toFile())
        .build();
    project.apply(Map.of("from", new File(dir, "build.gradle")));
    var done = new LinkedHashSet<Task>();
    for (var name : taskNames) {
      execute(project.getTasks().getByName(name), done);
    }
    return project;
  }

  private static void execute(Task task, Set<Task> done) {
    if (!done.add(task)) {
      return;
    }
    for (var dependency : task.getTaskDependencies().getDependencies(task)) {
      execute(dependency, done);
    }
    var name = ":" + task.getName();
    if (!((TaskInternal) task).getOnlyIf().isSatisfiedBy((TaskInternal) task)) {
      System.out.println(name + " SKIPPED");
      return;
    }
    if (task.getInputs().getHasSourceFiles() && task.getInputs().getSourceFiles().isEmpty()) {
      System.out.println(name + " NO-SOURCE");
      return;
    }
    System.out.println(name);
    task.getOutputs().getFiles().forEach(file -> file.getParentFile().mkdirs());
    ((TaskOutputsInternal) task.getOutputs()).setPreviousOutputFiles(task.getProject().files());
    try {
      task.getActions().forEach(action -> action.execute(task));
    } catch (RuntimeException e) {
      throw new IllegalStateException("Execution failed for task '" + name + "'.", e);
    }
  }
}
