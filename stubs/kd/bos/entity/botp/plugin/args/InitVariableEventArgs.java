// Stand-in for the platform's argument of a conversion plug-in's initVariable (it carries nothing here).
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
