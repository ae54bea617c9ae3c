// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// What a filter builder asks about the current user; nothing is asked of it here.
package kd.bos.servicehelper.user;

public class UserService {
}
