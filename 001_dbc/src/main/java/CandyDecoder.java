/*
 * Reads CAN lists from a recorded file or live from a TCP or UDP socket and prints them to
 * standard output as tab-separated text: raw or decoded values, node and output data, or active
 * failures. It also has commands to list and dump a day-tour archive, to build an XML file list
 * for a folder, and to parse a DBC file into two CSV files. main hooks parser and socket feedback
 * to standard error, builds the application and calls perform, which picks one perform method by
 * command name and hands unknown names to the superclass. The cat, elsy-dump and failure-dump
 * commands share one shape. If the argument is an existing file, it is read with FileReader until
 * read returns null. Otherwise the argument is a host and port, and a SocketController feeds an
 * emitter whose observer handles each CanList. One DateFormat, in GMT unless --localtime is given,
 * formats the timestamps written by the printers and writers.
 */
import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.data.failure.FailureData;
import com.weltetia.candy.data.failure.FailureText;
import com.weltetia.candy.daytour.BaseArchive;
import com.weltetia.candy.daytour.BaseEntry;
import com.weltetia.candy.daytour.BaseFileIdentifier;
import com.weltetia.candy.daytour.BaseFileInfo;
import com.weltetia.candy.daytour.BaseFileReader;
import com.weltetia.candy.dbc.DBCParser;
import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.decode.ValueExtractor;
import com.weltetia.candy.elsy.Node;
import com.weltetia.candy.elsy.Output;
import com.weltetia.candy.failure.FailureList;
import com.weltetia.candy.flat.FileList;
import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.io.CanList;
import com.weltetia.candy.io.CanListEmitter;
import com.weltetia.candy.io.FileReader;
import com.weltetia.candy.io.Mobile;
import com.weltetia.candy.io.SocketController;
import com.weltetia.candy.io.SocketReader;
import com.weltetia.candy.io.TcpSocketReader;
import com.weltetia.candy.io.TcpSocketReader2;
import com.weltetia.candy.io.UdpMulticastSocketReader;
import com.weltetia.candy.io.UdpSinglecastSocketReader;
import com.weltetia.candy.io.UdpSocketReader;
import com.weltetia.candy.shell.CommandLineValue;
import com.weltetia.candy.shell.HostPort;
import com.weltetia.candy.shell.ShellApplication;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Files;
import com.weltetia.candy.util.Locale;
import com.weltetia.candy.util.Time;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.TimeZone;

public class CandyDecoder extends ShellApplication {
	private static final String APPLICATION_NAME = "candy-decoder";
	
	private static final String OPTION_LOCAL_TIME = "--localtime";
	private static final String OPTION_TCP = "--tcp";
	
	private static final String COMMAND_CAT = "cat";
	private static final String COMMAND_DSV_DUMP = "dsv-dump";
	private static final String COMMAND_ELSY_DUMP = "elsy-dump";
	private static final String COMMAND_FAILURE_DUMP = "failure-dump";
	private static final String COMMAND_FILELIST = "filelist";
	private static final String COMMAND_PARSE_DBC = "parse-dbc";
	
	/**
	 * Picks the socket type; TCP only when --tcp is present, otherwise UDP.
	 */
	private enum Protocol { TCP, UDP }
	
	/**
	 * Set in main only after the constructor returns, so it stays null if construction throws.
	 */
	private static CandyDecoder instance;
	
	public static void main(final String args[]){
		// Forwards only Feedback.Message notifications to standard error; any other observable or
		// payload is ignored.
		final Observer feedbackObserver = new Observer() {
			@Override
			public void update(Observable observable, Object object) {
				if(observable instanceof Feedback && object instanceof Feedback.Message){
					final Feedback.Message msg = (Feedback.Message)object;
					printMessage(msg, System.err);
				}
			}
		};
		DBCParser.feedback.addObserver(feedbackObserver);
		SocketController.feedback.addObserver(feedbackObserver);
		
		// Handlers run in this order: a CandyException prints only its message, a RuntimeException
		// prints "Interrupted" and a stack trace, and any other exception prints a stack trace.
		// The finally block detaches the observer from both static feedback objects whatever the
		// outcome.
		try {
			instance = new CandyDecoder(args);
			instance.perform();
		} catch(CandyException e) {
			System.err.println(e.getMessage());
		}catch(RuntimeException e) {
			System.err.println("Interrupted");
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
			DBCParser.feedback.deleteObserver(feedbackObserver);
			SocketController.feedback.deleteObserver(feedbackObserver);
		}
	}
	
	/**
	 * Loads candy-decoder.help from the class path beside this class; an IOException or
	 * CandyException is replaced by one with a fixed message.
	 */
	private static String readApplicationHelp() throws CandyException {
		try(final InputStream input = CandyDecoder.class.getResourceAsStream(APPLICATION_NAME+".help")){
			return Files.readString(input);
		}catch(final CandyException | IOException e){
			throw new CandyException("Failed to read "+APPLICATION_NAME+".help");
		}
	}
	
	/**
	 * Returns the "version" property of candy-decoder.properties, or null if that key is absent.
	 */
	private static String readApplicationVersion() throws CandyException {
		try(final InputStream input = CandyDecoder.class.getResourceAsStream(APPLICATION_NAME+".properties")){
			final Properties properties = new Properties();
			properties.load(input);
            
            return properties.getProperty("version");
        }catch(final IOException e){
        	throw new CandyException("Failed to read "+APPLICATION_NAME+".properties");
        }
	}
	
	
	/**
	 * Field initializers run after the superclass constructor has received args, so hasOption can
	 * already be called inside createDateFormat.
	 */
	private final DateFormat dateFormat = createDateFormat();
	
	private CandyDecoder(final String... args) throws CandyException{
		// The version is read before the superclass is built because it is a constructor argument;
		// the help text can only be set afterwards.
		super(APPLICATION_NAME, readApplicationVersion(), "Alex Sample", 2014, args);
		setHelpText(readApplicationHelp());
	}
	
	/**
	 * Two tests pick one of four printers: whether the decoder is empty and whether parameter
	 * identifiers were given. Example: a non-empty decoder with identifiers [speed, rpm] gives a
	 * CanParameterPrinter for those two; an empty decoder with no identifiers gives a
	 * CanMessageListPrinter.
	 */
	private CanListPrinter createCanListPrinter(final String... parameterIdentifiers) throws CandyException {
		final Decoder decoder = createDecoder(new Locale[0]);
		if(decoder.isEmpty()){
			if(parameterIdentifiers.length == 0) return new CanMessageListPrinter(dateFormat);
			else return new CanMessagePrinter(dateFormat, parameterIdentifiers);
		}else{
			if(parameterIdentifiers.length == 0) return new CanParameterListPrinter(dateFormat, decoder);
			else return new CanParameterPrinter(dateFormat, decoder, parameterIdentifiers);
		}
	}
	
	private DateFormat createDateFormat() {
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		final boolean showLocalTime = hasOption(OPTION_LOCAL_TIME);
		// With no --localtime option every formatted timestamp is in GMT; with it, the JVM default
		// time zone applies.
		if(!showLocalTime) dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return dateFormat;
	}
	
	/**
	 * Builds failure texts from the failure data archive, with locales narrowed through
	 * listLocales given English. If that throws a CandyException, the trace is printed and a
	 * FailureData built without an archive is returned, so failure-dump still runs.
	 */
	private FailureData createFailureData(){
		try {
			final DataArchive failureDataArchive = createDataArchive(FailureData.TYPE);
			final FailureData failureData = new FailureData(failureDataArchive, new URL[0]);
			failureData.restrictLocales(listLocales(new Locale[]{Locale.ENGLISH}));
			return failureData;
		}catch(CandyException e){
			e.printStackTrace();
			return new FailureData(new URL[0]);
		}
	}
	
	@Override
	protected final void perform() throws CandyException {
		// Commands are matched by exact string; "csv-dump" and "zip-list" lead to the same method
		// as dsv-dump.
		final String command = getCommand();
		if(command.equals(COMMAND_CAT)) performCat();
		
		else if(command.equals(COMMAND_DSV_DUMP) || command.equals("csv-dump") || command.equals("zip-list")) performDsvDump();
		else if(command.equals(COMMAND_ELSY_DUMP)) performElsyDump();
		else if(command.equals(COMMAND_FAILURE_DUMP)) performFailureDump();
		
		else if(command.equals(COMMAND_FILELIST)) performFileList();
		else if(command.equals(COMMAND_PARSE_DBC)) performParseDBC();
		else super.perform();
	}
	
	private void performCat() throws CandyException {
		// The first argument is the source and every later argument is a parameter identifier.
		// Example: "cat trip.candy.gz speed rpm" gives source trip.candy.gz and identifiers
		// [speed, rpm].
		final CommandLineValue arguments[] = listArguments();
		if(arguments.length < 1) throw new CandyException("Expected at least 1 argument");
		final CommandLineValue source = arguments[0];
		
		final String parameterIdentifiers[] = new String[arguments.length - 1];
		for(int index = 0; index < parameterIdentifiers.length; index++)
			parameterIdentifiers[index] = arguments[index + 1].toString();
		
		// Only an existing regular file selects file mode; any other text, including a missing
		// path, is parsed as host and port.
		if(source.toFile().isFile()) {
			final File file = source.toFile();
			// The mobile comes from the file name, so the name must be in a form parseMobile
			// accepts.
			final Mobile mobile = Mobile.parseMobile(file.getName());
			final CanListPrinter canListPrinter = createCanListPrinter(parameterIdentifiers);
			
			// Only names ending in ".candy.gz" are read as gzip; every other name is read as
			// plain.
			final boolean isZipped = file.getName().endsWith(".candy.gz");
			final FileReader fileReader = new FileReader(mobile, file, isZipped);
			
			// A CandyException ends the loop early: its trace is printed, printAmen is skipped,
			// and close below is still reached.
			try {
				CanList canList;
				while((canList = fileReader.read()) != null) canListPrinter.print(canList);
				canListPrinter.printAmen();
			}catch(CandyException e){
				e.printStackTrace();
			}
			
			fileReader.close();
		}else {
			final Protocol protocol = hasOption(OPTION_TCP)?Protocol.TCP:Protocol.UDP;
			// If the source names no port, the default port of the chosen protocol is used.
			final HostPort hostPort = source.toHostPort(protocol == Protocol.TCP?TcpSocketReader.DEFAULT_PORT:UdpSocketReader.DEFAULT_PORT);
			
			final CanListEmitter canListEmitter = new CanListEmitter(new CanIdentifierMask[0]);
			final SocketController socketController = new SocketController(canListEmitter);
			
			final CanListPrinter canListPrinter = createCanListPrinter(parameterIdentifiers);
			// In socket mode each emitted CanList is printed as it arrives, and printAmen is never
			// called.
			final Observer observer = new Observer() {
				@Override
				public void update(Observable observable, Object object) {
					if(observable instanceof CanListEmitter && object instanceof CanList){
						final CanList canList = (CanList)object;
						canListPrinter.print(canList);
					}
				}
			};
			
			// The observer is attached before connecting, so lists emitted once run starts reach
			// the printer; finally removes all of the emitter's observers even if connect or run
			// throws.
			try{
				canListEmitter.addObserver(observer);
				final SocketReader socketReader;
				if(protocol == Protocol.TCP){
					socketReader = new TcpSocketReader2(hostPort.host, hostPort.port, new CanIdentifierMask[0]);
				}else{
					// A non-null group selects multicast.
					final String multicastGroup = UdpSocketReader.getMulticastGroup(hostPort.host);
					if(multicastGroup != null){
						socketReader = new UdpMulticastSocketReader(multicastGroup, hostPort.port, new CanIdentifierMask[0]);
					}else{
						socketReader = new UdpSinglecastSocketReader(hostPort.host, hostPort.port, new CanIdentifierMask[0]);
					}
				}
				socketController.connect(socketReader);
				socketController.run();
			}finally{
				canListEmitter.deleteObservers();
			}
		}
	}
	
	/**
	 * The arguments choose one of three modes. With none, the archive's days are listed. With a
	 * day alone, that day's tours are listed. Otherwise the first argument is a base file
	 * identifier, optionally followed by parameter identifiers.
	 */
	private void performDsvDump() throws CandyException {
		final CommandLineValue arguments[] = listArguments();
		
		// date list
		if(arguments.length < 1){
			// Listing needs no decoder, so the archive is made with null; "DONE" goes to standard
			// error so standard output holds only the list.
			final BaseArchive baseArchive = createBaseArchive(null);
			for(Day day:baseArchive.listDays())
				System.out.println(day);
			System.err.println("DONE");
			return;
		}
		
		// toDay throws a CandyException for text that is not a day; it is swallowed and day stays
		// null, which selects the dump branch.
		Day day = null;
		try{
			day = arguments[0].toDay();
		}catch(final CandyException e){
			// not a day, treated as a base file identifier below
		}
		
		// day list
		if(day != null){
			// A day followed by more arguments is rejected rather than treated as a dump.
			if(arguments.length != 1) throw new CandyException("Expected 1 argument");
			
			final BaseArchive baseArchive = createBaseArchive(null);
			for(BaseEntry baseEntry:baseArchive.listBaseEntries(day))
				System.out.println(baseEntry.getDayTour().toString());
			System.err.println("DONE");
			return;
		}
		
		// dump
		final BaseArchive baseArchive = createBaseArchive(createDecoder(new Locale[0]));
		
		final BaseFileIdentifier baseFileIdentifier = arguments[0].toBaseFileIdentifier(baseArchive);
		final BaseFileInfo baseFileInfo = baseArchive.getBaseFileInfo(baseFileIdentifier);
		
		final String parameterIdentifiers[] = new String[arguments.length - 1];
		for(int index = 0; index < parameterIdentifiers.length; index++) parameterIdentifiers[index] = arguments[index + 1].toString();
		
		// Without parameter identifiers, the file's parameter names are printed on one
		// space-separated line; a file with no parameters prints an empty line.
		if(parameterIdentifiers.length == 0){
			final Parameter parameters[] = baseFileInfo.listParameters();
			if(parameters.length == 0){
				System.out.append("\n");
				return;
			}
			System.out.append(parameters[0].toString());
			for(int index = 1; index < parameters.length; index++) System.out.append(" ").append(parameters[index].toString());
			System.out.append("\n");
			return;
		}
		
		final BaseFileReader baseFileReader = baseArchive.getBaseFileReader(baseFileInfo);
		// One extractor is built for the requested identifiers and reused for every time, so each
		// values array follows the header's column order.
		final ValueExtractor valueExtractor = baseFileReader.getValueExtractor(parameterIdentifiers);
		
		// Header: "Timestamp" followed by one tab-separated column per requested identifier.
		System.out.append("Timestamp");
		for(int index = 0; index < parameterIdentifiers.length; index++) System.out.append("\t").append(parameterIdentifiers[index]);
		System.out.append("\n");
		
		for(Time time:baseFileReader.listTimes()){
			final CanList canList = baseFileReader.getCanList(time);
			final Value values[] = valueExtractor.listValues(canList);
			System.out.append(time.toString());
			// A null value still writes a tab, keeping columns aligned. Example: with identifiers
			// [a, b] and b absent at time t, the row is "t", a tab, a's value, and a trailing tab.
			for(int index = 0; index < values.length; index++) if(values[index] != null) System.out.append("\t").append(values[index].toString());
				else System.out.append("\t");
			System.out.append("\n");
		}
	}
	
	/**
	 * Same file-or-socket flow as cat, but each CanList is split by Node.list and every node is
	 * written through writeNode.
	 */
	private void performElsyDump() throws CandyException {
		final CommandLineValue arguments[] = listArguments();
		// Exactly one argument is allowed, since this dump takes no parameter identifiers.
		if(arguments.length != 1) throw new CandyException("Expected 1 argument");
		
		final CommandLineValue source = arguments[0];
		
		if(source.toFile().isFile()) {
			final File file = source.toFile();
			final Mobile mobile = Mobile.parseMobile(file.getName());
			
			final boolean isZipped = file.getName().endsWith(".candy.gz");
			final FileReader fileReader = new FileReader(mobile, file, isZipped);
			
			try {
				CanList canList;
				while((canList = fileReader.read()) != null){
					for(Node node:Node.list(canList)){
						writeNode(canList.getMobile(), canList.getTimestamp(), node);
					}
				}
			}catch(CandyException e){
				e.printStackTrace();
			}
			
			fileReader.close();
		}else {
			final Protocol protocol = hasOption(OPTION_TCP)?Protocol.TCP:Protocol.UDP;
			final HostPort hostPort = source.toHostPort(protocol == Protocol.TCP?TcpSocketReader.DEFAULT_PORT:UdpSocketReader.DEFAULT_PORT);
			
			final CanListEmitter canListEmitter = new CanListEmitter(new CanIdentifierMask[0]);
			final SocketController socketController = new SocketController(canListEmitter);
			
			final Observer observer = new Observer() {
				@Override
				public void update(Observable observable, Object object) {
					if(observable instanceof CanListEmitter && object instanceof CanList){
						final CanList canList = (CanList)object;
						for(Node node:Node.list(canList)) writeNode(canList.getMobile(), canList.getTimestamp(), node);
					}
				}
			};
			
			try{
				canListEmitter.addObserver(observer);
				final SocketReader socketReader;
				if(protocol == Protocol.TCP){
					socketReader = new TcpSocketReader2(hostPort.host, hostPort.port, new CanIdentifierMask[0]);
				}else{
					final String multicastGroup = UdpSocketReader.getMulticastGroup(hostPort.host);
					if(multicastGroup != null){
						socketReader = new UdpMulticastSocketReader(multicastGroup, hostPort.port, new CanIdentifierMask[0]);
					}else{
						socketReader = new UdpSinglecastSocketReader(hostPort.host, hostPort.port, new CanIdentifierMask[0]);
					}
				}
				socketController.connect(socketReader);
				socketController.run();
			}finally{
				canListEmitter.deleteObservers();
			}
		}
	}
	
	private void performFailureDump() throws CandyException {
		final CommandLineValue arguments[] = listArguments();
		if(arguments.length != 1) throw new CandyException("Expected 1 argument");
		
		final CommandLineValue source = arguments[0];
		
		if(source.toFile().isFile()) {
			final File file = source.toFile();
			final Mobile mobile = Mobile.parseMobile(file.getName());
			
			// One FailureList is created before reading, so state built up by insert carries
			// across every list in the file.
			final FailureList failureList = new FailureList(createDecoder(new Locale[0]));
			failureList.setFailureData(createFailureData());
				
			final boolean isZipped = file.getName().endsWith(".candy.gz");
			final FileReader fileReader = new FileReader(mobile, file, isZipped);
			
			try {
				CanList canList;
				while((canList = fileReader.read()) != null){
					// insert returns non-null MobileData only when there is something to write;
					// its active items are then printed.
					final FailureList.MobileData mobileData = failureList.insert(canList);
					if(mobileData != null) writeFailureList(mobileData);
				}
			}catch(CandyException e){
				e.printStackTrace();
			}
			
			fileReader.close();
		}else {
			final Protocol protocol = hasOption(OPTION_TCP)?Protocol.TCP:Protocol.UDP;
			final HostPort hostPort = source.toHostPort(protocol == Protocol.TCP?TcpSocketReader.DEFAULT_PORT:UdpSocketReader.DEFAULT_PORT);
			
			final CanListEmitter canListEmitter = new CanListEmitter(new CanIdentifierMask[0]);
			final SocketController socketController = new SocketController(canListEmitter);
			
			// In socket mode the observer closes over this single FailureList, so state carries
			// across every emitted CanList.
			final FailureList failureList = new FailureList(createDecoder(new Locale[0]));
			failureList.setFailureData(createFailureData());
			
			final Observer observer = new Observer() {
				@Override
				public void update(Observable observable, Object object) {
					if(observable instanceof CanListEmitter && object instanceof CanList){
						final CanList canList = (CanList)object;
						final FailureList.MobileData mobileData = failureList.insert(canList);
						if(mobileData != null) writeFailureList(mobileData);
					}
				}
			};
			
			try{
				canListEmitter.addObserver(observer);
				final SocketReader socketReader;
				if(protocol == Protocol.TCP){
					socketReader = new TcpSocketReader2(hostPort.host, hostPort.port, new CanIdentifierMask[0]);
				}else{
					final String multicastGroup = UdpSocketReader.getMulticastGroup(hostPort.host);
					if(multicastGroup != null){
						socketReader = new UdpMulticastSocketReader(multicastGroup, hostPort.port, new CanIdentifierMask[0]);
					}else{
						socketReader = new UdpSinglecastSocketReader(hostPort.host, hostPort.port, new CanIdentifierMask[0]);
					}
				}
				socketController.connect(socketReader);
				socketController.run();
			}finally{
				canListEmitter.deleteObservers();
			}
		}
	}
	
	
	private void performFileList() throws CandyException {
		// The one argument must be an existing directory, or a CandyException is thrown.
		final CommandLineValue parameters[] = listArguments();
		if(parameters.length != 1) throw new CandyException("Expected 1 argument");
		
		final File folder = parameters[0].toFile();
		if(!folder.isDirectory()) throw new CandyException("Missing folder "+folder);
		// Accepts regular files named candy-decoder*.xml; the FileList.xml written below does not
		// start with that prefix, so a later run does not pick it up.
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				if(!file.isFile()) return false;
				final String fileName = file.getName();
				if(!fileName.startsWith("candy-decoder")) return false;
				if(!fileName.endsWith(".xml")) return false;
				return true;
			}
		};
		final FileList fileList = FileList.createFileList(folder.listFiles(fileFilter));
		// The list is written into the same folder it describes.
		fileList.write(new File(folder, "FileList.xml"));
	}
	
	
	/**
	 * Parses one existing DBC file with a fresh decoder and writes two CSV files beside it; parse
	 * runs first because both dumps read what it collected.
	 */
	private void performParseDBC() throws CandyException {
		final CommandLineValue parameters[] = listArguments();
		if(parameters.length != 1) throw new CandyException("Expected 1 argument");
		
		final File file = parameters[0].toFile();
		if(!file.isFile()) throw new CandyException("Missing file "+file);
		
		final DBCParser dbcParser = new DBCParser(createDecoder(new Locale[0]));
		dbcParser.parse(Files.toURL(file));
		
		// Output names append a suffix to the full input name. Example: signals.dbc gives
		// signals.dbc_parameter.csv and signals.dbc_mapping.csv. For a bare name, getParent is
		// null and the files resolve against the working directory.
		final File parameterFile = new File(file.getParent(), file.getName()+"_parameter.csv");
		dbcParser.dumpParameters(parameterFile);
		final File mappingFile = new File(file.getParent(), file.getName()+"_mapping.csv");
		dbcParser.dumpMapping(mappingFile);
	}
	
	
	/**
	 * Writes one line per active item: mobile, timestamp and failure identifier. System and text
	 * are added only when a FailureText exists, so items without text have three columns instead
	 * of five.
	 */
	private void writeFailureList(final FailureList.MobileData mobileData){
		for(FailureList.Item item:mobileData.list()){
			if(!item.isActive()) continue;
			
			final FailureText failureText = item.getText();
			
			System.out.append(item.getMobile().toString());
			
			// Uses the shared dateFormat, so failure times follow the same GMT or local-time
			// choice as the other outputs.
			System.out.append('\t').append(dateFormat.format(item.getTimestamp()));
			
			System.out.append("\t"+item.getFailure().getIdentifier());
			if(failureText != null){
				System.out.append("\t"+failureText.getSystem());
				System.out.append("\t"+failureText);
			}
			System.out.append("\n");
		}
	}
	
	/**
	 * The four node fields are written on a line of their own, led by mobile, timestamp and node
	 * identifier. After it, one line is written per output, each repeating mobile, timestamp and
	 * node identifier. A node with no outputs writes only the node line.
	 */
	private void writeNode(final Mobile mobile, final Date timestamp, final Node node){
		// A node line has 7 columns: mobile, time, node identifier, hardware, both power supplies
		// and temperature.
		System.out.append(mobile.toString()).append('\t').append(dateFormat.format(timestamp)).append("\t"+node.getIdentifier());
		System.out.append("\t"+node.getHardware());
		System.out.append("\t"+node.getPowerSupply1());
		System.out.append("\t"+node.getPowerSupply2());
		System.out.append("\t"+node.getTemperature());
		System.out.append("\n");
		// Each output line has 13 columns: the same three leading columns, the output identifier,
		// then nine output fields ending with condition.
		for(Output output:node.listOutputs()){
			System.out.append(mobile.toString());
			System.out.append('\t').append(dateFormat.format(timestamp));
			System.out.append("\t"+node.getIdentifier());
			System.out.append("\t"+output.getIdentifier());
			System.out.append("\t"+output.getFuseCurrent());
			System.out.append("\t"+output.getHighestCurrent());
			System.out.append("\t"+output.getShortCircuitCounter());
			System.out.append("\t"+output.getOpenCircuitCounter());
			System.out.append("\t"+output.getTurnOffCounter());
			System.out.append("\t"+output.getCurrentAboveLoggingIntervalCounter());
			System.out.append("\t"+output.getActivationCounter());
			System.out.append("\t"+output.getLargeCurrentStepCounter());
			System.out.append("\t"+output.getCondition());
			System.out.append("\n");
		}
	}
}
