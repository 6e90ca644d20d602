// Stand-in for the PermissionsDispatcher runtime interface of the same name.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
