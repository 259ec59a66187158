import com.vs.ils.client.IlsClient;

/**
 * Example: check a licence out, then save and restore the checkout state.
 * Usage: IlsExample serverUrl product user password
 * (serverUrl is an HTTP URL, or "inprocess:" for an in-process server).
 */
public class IlsExample {
  public static void main(String[] args) {
    if (args.length < 4) {
      System.err.println("usage: IlsExample serverUrl product user password");
      System.exit(2);
    }
    IlsClient client = new IlsClient(args[0], null, null, args[1], null, args[2], args[3]);
    boolean ok = client.checkout(3600, "opt1,opt2", "example context");
    System.out.println("checkout: " + ok + ", status " + client.getStatus());
    System.out.println(client.makeErrMsg());

    String state = client.saveCheckoutState("example passphrase");
    IlsClient restored = new IlsClient();
    System.out.println("restore: " + restored.restoreCheckoutState(state, "example passphrase")
        + ", checkInCheckoutDuration: " + restored.checkInCheckoutDuration());
  }
}
