// The PHP agent stand-in: talks to the PHP proxy as a PHP agent would, over the proxy's JeroMQ
// request socket. It needs the agent jar on its class path, for the proxy's protobuf messages and
// for JeroMQ, which the jar carries relocated under com.fenvetra.
//
// Run:   java -cp target/fenvetra-agent-1.0.0.jar stubs/php-agent/PhpAgent.java <proxy port>
//
// It sends a ConfigRequest and prints the configuration the proxy answers with, then transaction
// reports of several entry point types with their times, max request memory and PHP errors.

import appdynamics.pb.EPType.EntryPointType;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;
import appdynamics.pb.PHPAgentProtobufs.ConfigResponse;
import appdynamics.pb.PHPAgentProtobufs.Error.PhpErrorThreshold;
import appdynamics.pb.PHPAgentProtobufs.ProxyRequest;
import appdynamics.pb.PHPAgentProtobufs.TransactionReport;
import com.fenvetra.org.zeromq.SocketType;
import com.fenvetra.org.zeromq.ZContext;
import com.fenvetra.org.zeromq.ZMQ;

import java.util.Arrays;

public class PhpAgent {

    public static void main(String[] args) throws Exception {
        try (ZContext context = new ZContext()) {
            ZMQ.Socket socket = context.createSocket(SocketType.REQ);
            socket.setReceiveTimeOut(10000);
            socket.connect("tcp://127.0.0.1:" + args[0]);
            send(socket, ProxyRequest.newBuilder().setConfigRequest(ConfigRequest.newBuilder().setLastVersion(0)));
            send(socket, report(EntryPointType.PHP_WEB, "/checkout", 120, 2_097_152, PhpErrorThreshold.WARNING, PhpErrorThreshold.NOTICE));
            send(socket, report(EntryPointType.PHP_WEB, "/checkout", 80, 6_291_456, PhpErrorThreshold.ERROR));
            send(socket, report(EntryPointType.PHP_MVC, "Cart/add", 45, 1_048_576, PhpErrorThreshold.NOTICE));
            send(socket, report(EntryPointType.PHP_CLI, "cron.php", 1500, 3_145_728));
        }
    }

    private static ProxyRequest.Builder report(EntryPointType type, String name, long millis, long maxMemory, PhpErrorThreshold... errors) {
        TransactionReport.Builder report = TransactionReport.newBuilder().setEntryPointType(type.getNumber()).setBtName(name)
                .setResponseTimeMs(millis).setBtMetrics(BTMetrics.newBuilder().setMaxRequestMemorySize(maxMemory));
        for (PhpErrorThreshold error : errors) {
            report.addErrorsBuilder().setPhpErrorThreshold(error);
        }
        System.out.println("report " + type + " " + name + ": " + millis + " ms, max memory " + maxMemory + ", errors " + Arrays.toString(errors));
        return ProxyRequest.newBuilder().addTransactions(report);
    }

    private static void send(ZMQ.Socket socket, ProxyRequest.Builder request) throws Exception {
        socket.send(request.build().toByteArray(), 0);
        byte[] answer = socket.recv(0);
        if (answer == null) {
            throw new IllegalStateException("no answer from the proxy");
        }
        System.out.println("answer:\n" + ConfigResponse.parseFrom(answer));
    }
}
