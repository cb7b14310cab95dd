/*
 * Builds an in-memory set of SQL tables from configured inputs and turns query results over them
 * into user and group records. createDatabase reads each table mapping from a CSV file, a
 * spreadsheet, Azure Active Directory or local Active Directory, and creates or fills tables on
 * the one shared connection. It then runs the configured SQL commands. processInputTableData next
 * runs the configured select queries through SqlDatasourceReader to build the user-or-group map,
 * may ask for confirmation in dry-run mode, and can dump the result to CSV files. Its finally
 * block closes the shared connection, so createDatabase, runInteractiveShell and any other SQL
 * work must happen before it. Failures are mostly recorded in the import report through
 * addError(..., true) rather than thrown.
 */
package com.albenex.pss.user.importer.tool.db;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportException;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping;
import com.albenex.pss.user.importer.tool.readers.SqlDatasourceReader;
import com.albenex.pss.user.importer.tool.readers.ad.LocalActiveDirectoryReader;
import com.albenex.pss.user.importer.tool.readers.azure.ActiveDirectoryResponse;
import com.albenex.pss.user.importer.tool.readers.azure.AzureActiveDirectoryReader;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.db.ConnectionManager;
import com.albenex.pss.user.importer.tool.util.db.TableDataPrinter;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;
import com.albenex.pss.user.importer.tool.writers.CSVWriter;
import com.google.gson.JsonObject;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.h2.tools.Shell;

/**
 * Each instance owns one connection, taken from ConnectionManager in the constructor. Every table
 * it creates and every query it runs, including those in SqlDatasourceReader and the H2 shell, go
 * through that connection.
 */
public class DatabaseManager {

  private static final Log LOG = Log.makeLog();
  /**
   * The Active Directory tables have fixed names and ignore the table mapping's name. Two Azure
   * mappings therefore both write into azure_members, azure_groups and azure_users, because each
   * create uses IF NOT EXISTS and the rows are appended.
   */
  private static final String AZURE_MEMBER_TABLE_NAME = "azure_members";
  private static final String AZURE_GROUP_TABLE_NAME = "azure_groups";
  private static final String AZURE_USER_TABLE_NAME = "azure_users";
  private static final String ACTIVE_DIRECTORY_MEMBER_TABLE_NAME = "ad_members";
  private static final String ACTIVE_DIRECTORY_GROUP_TABLE_NAME = "ad_groups";
  private static final String ACTIVE_DIRECTORY_USER_TABLE_NAME = "ad_users";
  /**
   * Reads standard input. Only promptMessage uses it, to read the dry-run Y/N answer.
   */
  private final Scanner scanner = new Scanner(System.in);
  private final State userImportState;
  private final DataValidator dataValidator;
  private final Connection connection;
  /**
   * Starts empty and is replaced only in processInputTableData, after the dry-run check.
   * getUserOrGroupsMap returns this empty map until then.
   */
  private Map<String, UserOrGroupData> userOrGroupsMap = new LinkedHashMap<>();

  /**
   * The connection is fetched here, once. Every later method assumes it is open until
   * processInputTableData or closeConnection closes it.
   */
  public DatabaseManager(final State userImportState) {
    this.userImportState = userImportState;
    this.dataValidator = new DataValidator(this.userImportState);
    connection = ConnectionManager.getConnection();
  }

  /**
   * The extension is lowercased, so "Users.CSV" still takes the CSV path. Spreadsheets ignore
   * tableName, because each sheet becomes a table named after the sheet. Any other extension, such
   * as "txt" for "data.txt", only records an error naming the extension as written.
   */
  private void createFromFilePath(final String tableName, final String filePath) throws SQLException {
    switch (FilenameUtils.getExtension(filePath).toLowerCase()) {
      case "csv":
        this.createTableFromCsv(tableName, filePath);
        break;

      case "xls":
      case "xlsx":
        this.createTableFromSpreadSheet(filePath);
        break;

      default: {
        LOG.error("File extension unsupported");
        this.userImportState.getUserImportReport()
            .getUserImportError()
            .addError("The extension '" + FilenameUtils.getExtension(filePath) +
                "' is not supported by the User Import Tool.", true);
        break;
      }
    }
  }

  /**
   * Returns at once when there are no table mappings. In that case the configured SQL commands are
   * not run either, since they are executed only at the end of the try block.
   */
  public void createDatabase() {
    final Configuration configuration = this.userImportState.getConfiguration();
    if (CollectionUtil.isListNullOrEmpty(configuration.getDatabaseMapping().getTableMappings())) {
      return;
    }

    try {
      for (final DatabaseMapping.TableMapping tableMapping : configuration.getDatabaseMapping().getTableMappings()) {
        // The three source flags are handed to DataValidator.exceedsThreshold with 1. When it
        // reports true, an error is recorded. The if-else chain below still picks a single source,
        // checking the file path first, then Azure, then local Active Directory.
        if (DataValidator.exceedsThreshold(1,
            !StringsUtil.isNullOrEmpty(tableMapping.getFromFilePath()),
            tableMapping.isFromAzureActiveDirectory(), tableMapping.isFromLocalActiveDirectory())) {
          this.userImportState.getUserImportReport()
              .getUserImportError()
              .addError("Only ONE of these options must be set: 'fromFilePath', 'fromAzureActiveDirectory', or 'fromLocalActiveDirectory'", true);
        }

        // A mapping with none of the three options set falls through every branch and is skipped
        // without an error.
        if (!StringsUtil.isNullOrEmpty(tableMapping.getFromFilePath())) {
          this.createFromFilePath(tableMapping.getName(), tableMapping.getFromFilePath());
        } else if (tableMapping.isFromAzureActiveDirectory()) {
          this.createTableFromAzureActiveDirectory(tableMapping);
        } else if (tableMapping.isFromLocalActiveDirectory()) {
          this.createTableFromLocalActiveDirectory(tableMapping);
        }
      }

      // Runs only after every mapping has been loaded, so the commands can refer to any of the
      // tables created above. An exception from a mapping skips both the remaining mappings and
      // these commands.
      executeSqlCommands(configuration.getDatabaseMapping().getSqlCommands());

    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error creating the database. Please, see the logs for more information. " + e.getMessage(), true);
    } catch (NamingException | LoginException | IOException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error retrieving data from the local active directory. Please, see the logs for more information. " + e.getMessage(),
              true);
    } catch (UserImportException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was a configuration error" + e.getMessage(), true);
    }
  }

  /**
   * Reuses one Statement for all commands and skips null or empty ones. When execute reports that
   * the first result is a ResultSet, printTableData runs the same command again on its own
   * scrollable statement to print it. Any SQLException, including one from printing, stops the
   * remaining commands and is recorded as a single error.
   */
  private void executeSqlCommands(final List<DatabaseMapping.SqlCommand> sqlCommands) {
    if (CollectionUtil.isListNullOrEmpty(sqlCommands)) {
      return;
    }
    try (final Statement statement = this.connection.createStatement()) {
      for (final DatabaseMapping.SqlCommand sqlCommand : sqlCommands) {
        final String command = sqlCommand.getSqlCommand();
        if (!StringsUtil.isNullOrEmpty(command)) {
          LOG.info("Executing SQL command '%s'...", command);
          final boolean hasResult = statement.execute(command);
          if (hasResult) {
            printTableData(sqlCommand.getSqlCommand());
          }
        }
      }
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error executing the SQL command. Please, see the logs for more information. " + e.getMessage(), true);
    }
  }

  /**
   * Attempts to read data from CSV file and insert it into the specified table
   *
   * @param tableName: The name of the table we want to import data to
   * @param filePath:  The path to the file we will read data from
   */
  private void createTableFromCsv(final String tableName, final String filePath) throws SQLException {
    // The escape character is set to '\0' so that backslashes in the file are kept as ordinary
    // characters, instead of acting as opencsv's default escape.
    final CSVParser csvParser = new CSVParserBuilder().withEscapeChar('\0').build();
    // BOMInputStream drops a leading byte order mark, so the first header name does not carry it.
    // The path is trimmed before opening. Closing the CSVReader in the try closes the whole reader
    // and stream chain.
    try (final CSVReader reader = new CSVReaderBuilder(new InputStreamReader(BOMInputStream.builder()
                                                                                .setInputStream(new FileInputStream(filePath.trim()))
                                                                                .get(), StandardCharsets.UTF_8))
        .withCSVParser(csvParser).build()) {
      // A blank table name falls back to the file's base name. For example, "in/users.csv" with no
      // name gives the table "users".
      final String name = StringsUtil.isNullOrWhiteSpace(tableName) ? FilenameUtils.getBaseName(filePath) : tableName;
      LOG.info("Creating table '%s' from '%s'...", name, filePath);
      final List<String> columnNames = new ArrayList<>();
      // The header and data steps share the reader and the list. createTableFromHeader consumes
      // the first record and fills columnNames with quoted names, and insertDataFromCsv then reads
      // the remaining records against those columns.
      this.createTableFromHeader(reader, name, columnNames);
      this.insertDataFromCsv(reader, name, columnNames);

      if (this.userImportState.getConfiguration().getDatabaseMapping().getPrintTableData()) {
        // columnNames already hold quoted identifiers, so they are joined as they are. Only the
        // table name needs quoting here.
        printTableData("SELECT " + String.join(",", columnNames) + " FROM " + quoteIdentifier(name));
      }
    } catch (final FileNotFoundException e) {
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("File '" + filePath + "' not found", true);
    } catch (final IOException e) {
      LOG.error("An error has occurred while reading the CSV file: " + e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("An error has occurred while reading the file '" + filePath + "': " + e.getMessage(), true);
    }
  }

  /**
   * Attempts to create table from CSV header
   *
   * @param reader:      CSVReader instance
   * @param tableName:   The name of the table we want to create
   * @param columnNames: List where the header values will be added
   */
  private void createTableFromHeader(final CSVReader reader, final String tableName, final List<String> columnNames) throws IOException {
    // Builds a CREATE TABLE from the first CSV record. A surrogate TMP_ID identity key comes
    // first, then one VARCHAR column per header. For example, headers "user name","email" for
    // table users give CREATE TABLE IF NOT EXISTS `users` (`TMP_ID` IDENTITY NOT NULL PRIMARY
    // KEY,`user name` VARCHAR,`email` VARCHAR);. If the table already exists, its columns are left
    // as they are.
    try (final Statement statement = this.connection.createStatement()) {
      // Dynamically build the 'CREATE TABLE' SQL statement based on the header
      final StringBuilder sqlCommand = new StringBuilder();
      sqlCommand.append("CREATE TABLE IF NOT EXISTS ").append(quoteIdentifier(tableName)).append(" (");
      sqlCommand.append("`TMP_ID` IDENTITY NOT NULL PRIMARY KEY,");
      final String[] headers = reader.readNext();
      // prefix is empty for the first column and a comma afterwards, so the column list has no
      // leading or trailing comma.
      String prefix = "";
      for (final String header : headers) {
        // Wrap headers that may contain spaces in backticks
        final String columnName = quoteIdentifier(header.trim());
        sqlCommand.append(prefix).append(columnName).append(" VARCHAR");
        // Names are added to the list before the statement runs. insertDataFromCsv gets the full
        // column list even when the CREATE fails.
        columnNames.add(columnName);
        prefix = ",";
      }
      sqlCommand.append(");");

      // Create the table using the dynamically generated SQL command
      statement.executeUpdate(sqlCommand.toString());
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error creating the table '" + tableName +
              "' in the database. Please, see the logs for more information. " + e.getMessage(), true);
    } catch (final CsvValidationException e) {
      // Wrapped as IOException so that createTableFromCsv reports a malformed record as a file
      // reading error.
      throw new IOException(e);
    }
  }

  /**
   * Attempt to read and insert data into the specified table
   *
   * @param reader:      CSVReader instance
   * @param tableName:   The name of the table we want to insert data into
   * @param columnNames: The name of the columns in the target table
   */
  private void insertDataFromCsv(final CSVReader reader, final String tableName, final List<String> columnNames) throws IOException {
    // The insert names only the header columns and leaves out TMP_ID, so the identity value is
    // generated for each row. The statement is prepared once and reused for every record.
    final String insertStatement = buildInsertStatement(tableName, columnNames);
    try (final PreparedStatement statement = this.connection.prepareStatement(insertStatement)) {
      LOG.info("Inserting into table '%s'...", tableName);
      String[] line;
      while ((line = reader.readNext()) != null) {
        // The array has exactly one slot per header column. Slots for missing trailing cells or
        // empty cells stay null, and every parameter is still set below.
        final String[] values = new String[columnNames.size()];
        for (int i = 0; i < line.length; i++) {
          if (!StringsUtil.isNullOrEmpty(line[i])) {
            // Cells past the last header are appended to the last column with commas. For example,
            // headers a,b and the record "1","2","3" give a = "1" and b = "2,3". Empty extra cells
            // are dropped by the check above.
            if (i < columnNames.size()) {
              values[i] = line[i];
            } else {
              // Cells beyond the header columns are appended to the last column
              values[columnNames.size() - 1] += "," + line[i];
            }
          }
        }

        // JDBC parameters are 1-based, so slot i binds to parameter i + 1.
        for (int i = 0; i < values.length; i++) {
          statement.setString(i + 1, values[i]);
        }
        // Each record is inserted on its own, with no batching. A SQLException on one record ends
        // the loop, so later records of that file are not inserted.
        statement.executeUpdate();
      }
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error inserting the data into the table '" + tableName +
              "' in the database. Please, see the logs for more information. " + e.getMessage(), true);
    } catch (final CsvValidationException e) {
      throw new IOException(e);
    }
  }

  /**
   * Processes information from the spreadsheet file and creates the appropriate tables with the data
   *
   * @param filePath: The path to the file we will read data from
   */
  private void createTableFromSpreadSheet(final String filePath) throws SQLException {
    // WorkbookFactory.create accepts both the xls and the xlsx format from the same stream. Each
    // sheet becomes its own table named after the sheet, and the try block closes the workbook and
    // the file.
    try (final InputStream inputStream = new FileInputStream(filePath.trim());
         final Workbook workbook = WorkbookFactory.create(inputStream)) {
      for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
        final Sheet sheet = workbook.getSheetAt(i);
        final Iterator<Row> rowIterator = sheet.rowIterator();
        // A sheet with no rows has no header and gets no table.
        if (!rowIterator.hasNext()) {
          continue;
        }
        LOG.info("Creating table '%s' from '%s'...", sheet.getSheetName(), filePath);
        final List<String> columnNames = new ArrayList<>();
        // The same iterator is passed to both steps. createTableFromSheet takes the header row
        // from it, and insertDataFromSheet continues with the rows after it.
        this.createTableFromSheet(sheet, rowIterator, columnNames);
        this.insertDataFromSheet(sheet, rowIterator, columnNames);

        if (this.userImportState.getConfiguration().getDatabaseMapping().getPrintTableData()) {
          printTableData("SELECT " + String.join(",", columnNames) + " FROM " + quoteIdentifier(sheet.getSheetName()));
        }
      }
    } catch (final FileNotFoundException e) {
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("File '" + filePath + "' not found", true);
    } catch (final IOException e) {
      LOG.error("An error has occurred while reading the spreadsheet file: " + e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("An error has occurred while reading the file '" + filePath + "': " + e.getMessage(), true);
    }
  }

  /**
   * Attempt to create table from data in the spreadsheet
   *
   * @param sheet:       The sheet from where the data will be inserted
   * @param rowIterator: The iterator we will use to read rows from the sheet
   * @param columnNames: List where the header values will be inserted
   */
  private void createTableFromSheet(final Sheet sheet, final Iterator<Row> rowIterator, final List<String> columnNames) {
    try (final Statement statement = this.connection.createStatement()) {
      final StringBuilder sqlCommand = new StringBuilder();
      sqlCommand.append("CREATE TABLE IF NOT EXISTS ").append(quoteIdentifier(sheet.getSheetName())).append(" (");
      sqlCommand.append("`TMP_ID` IDENTITY NOT NULL PRIMARY KEY,");
      // The first row from the iterator is the header. getLastCellNum is one past the last cell,
      // hence the strict less-than. Missing or empty header cells get no column, so headers
      // "username", blank, "email" in cells A to C give only `username` and `email`.
      final Row headerRow = rowIterator.next();
      String prefix = "";
      for (int i = headerRow.getFirstCellNum(); i < headerRow.getLastCellNum(); i++) {
        String columnName = headerRow.getCell(i) == null ? null : headerRow.getCell(i).getStringCellValue();
        if (!StringsUtil.isNullOrEmpty(columnName)) {
          columnName = columnName.trim();
          sqlCommand.append(prefix).append(quoteIdentifier(columnName)).append(" VARCHAR");
          // The quoted name is stored, matching the form used in the CREATE, so
          // buildInsertStatement and the print query can join the list directly.
          columnNames.add(quoteIdentifier(columnName));
          prefix = ",";
        }
      }
      sqlCommand.append(");");

      // As with CSV, IF NOT EXISTS keeps an existing table's columns. A failure is recorded and
      // not thrown, so the insert step still runs.
      statement.executeUpdate(sqlCommand.toString());
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error creating the table '" + sheet.getSheetName() +
              "' in the database. Please, see the logs for more information. " + e.getMessage(), true);
    }
  }

  /**
   * Attempt to insert data from a spreadsheet into the appropriate tables
   *
   * @param sheet:       The sheet from where the data will be inserted
   * @param rowIterator: The iterator we will use to read rows from the sheet
   * @param columnNames: The names of the columns in the table
   */
  private void insertDataFromSheet(final Sheet sheet, final Iterator<Row> rowIterator,
                                   final List<String> columnNames) {
    // The placeholder count equals the number of non-blank header cells found by
    // createTableFromSheet. The loop below binds exactly one value per such cell.
    final String insertStatement = buildInsertStatement(sheet.getSheetName(), columnNames);
    try (final PreparedStatement statement = this.connection.prepareStatement(insertStatement)) {
      LOG.info("Inserting into table '%s'...", sheet.getSheetName());
      // The header row is looked up again by the sheet's first row number, so its cells can be
      // rescanned to find which positions became columns.
      final Row headerRow = sheet.getRow(sheet.getFirstRowNum());
      while (rowIterator.hasNext()) {
        final Row dataRow = rowIterator.next();
        // Rows that DataValidator.isRowEmpty reports as empty are skipped and produce no database
        // row.
        if (!this.dataValidator.isRowEmpty(dataRow)) {
          int parameterIndex = 1;
          for (int i = headerRow.getFirstCellNum(); i < headerRow.getLastCellNum(); i++) {
            // Each header cell that got a column binds the data cell at the same position, so
            // data cells line up with header columns and every parameter is set for each row. A
            // missing data cell binds "".
            final String columnName = headerRow.getCell(i) == null ? null : headerRow.getCell(i).getStringCellValue();
            if (!StringsUtil.isNullOrEmpty(columnName)) {
              statement.setString(parameterIndex++, DataValidator.getCellValueAsString(dataRow.getCell(i)));
            }
          }
          // One insert per data row. A SQLException ends the loop for this sheet only, and
          // createTableFromSpreadSheet then moves on to the next sheet.
          statement.executeUpdate();
        }
      }
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error inserting the data into table '" + sheet.getSheetName() +
              "'. Please, see the logs for more information. " + e.getMessage(), true);
    }
  }

  /**
   * Attempts to query Azure Active Directory and insert the returned data into the specified
   * tables organised by data type: users, groups, members
   *
   * @param tableMapping: The database table we want to create and the criteria for querying AD
   */
  private void createTableFromAzureActiveDirectory(final DatabaseMapping.TableMapping tableMapping) throws SQLException {
    // Azure results go into three fixed tables: group members, then groups, then users. Each table
    // is built independently by processActiveDirectoryData.
    final AzureActiveDirectoryReader azureActiveDirectoryReader = new AzureActiveDirectoryReader(this.userImportState);
    final ActiveDirectoryResponse response = azureActiveDirectoryReader.fetchUsersAndGroups(tableMapping.getAzureMapping());
    this.processActiveDirectoryData(AZURE_MEMBER_TABLE_NAME, response.groupMembers);
    this.processActiveDirectoryData(AZURE_GROUP_TABLE_NAME, response.groups);
    this.processActiveDirectoryData(AZURE_USER_TABLE_NAME, response.users);
  }

  /**
   * Reads data from local Active Directory and partitions it per data type
   */
  private void createTableFromLocalActiveDirectory(final DatabaseMapping.TableMapping tableMapping) throws SQLException, NamingException, UserImportException, LoginException,
      IOException {
    // Same flow as the Azure path, but the reader takes the mapping's Active Directory settings
    // and may throw the directory, login and IO exceptions that createDatabase catches.
    final LocalActiveDirectoryReader localActiveDirectoryReader = new LocalActiveDirectoryReader(this.userImportState);
    final ActiveDirectoryResponse response = localActiveDirectoryReader.fetchUsersAndGroups(tableMapping.getActiveDirectoryMapping());
    // Members, then users, then groups. Each table is independent, so this order differs from the
    // Azure path without effect.
    this.processActiveDirectoryData(ACTIVE_DIRECTORY_MEMBER_TABLE_NAME, response.groupMembers);
    this.processActiveDirectoryData(ACTIVE_DIRECTORY_USER_TABLE_NAME, response.users);
    this.processActiveDirectoryData(ACTIVE_DIRECTORY_GROUP_TABLE_NAME, response.groups);
  }

  /**
   * @param tableName:    The name of the table to be created
   * @param mappedValues: The data in JSON format to be inserted into the table
   */
  private void processActiveDirectoryData(final String tableName, final Collection<JsonObject> mappedValues) throws SQLException {
    // The same HashSet instance supplies the column order for the ALTERs, for every INSERT's
    // column list and for binding. It is not modified between those uses, so all of them iterate
    // it in the same order and each value lands in the right column.
    final Set<String> columnNames = new HashSet<>();
    // The table starts with only TMP_ID. Its data columns come from the JSON keys in the next
    // step.
    this.createSimpleTable(tableName);
    this.addColumnsFromJsonObject(tableName, mappedValues, columnNames);
    this.insertDataFromMappedValues(tableName, mappedValues, columnNames);

    if (this.userImportState.getConfiguration().getDatabaseMapping().getPrintTableData()) {
      printTableData("SELECT " + String.join(",", columnNames) + " FROM " + quoteIdentifier(tableName));
    }
  }

  /**
   * Attempts to create the specified table. It will only contain an auto generated column
   *
   * @param tableName: The name of the table we want to create
   */
  private void createSimpleTable(final String tableName) {
    try (final Statement statement = this.connection.createStatement()) {
      // Only the surrogate identity key is created here. addColumnsFromJsonObject adds the data
      // columns.
      final String sqlCommand = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName) + " (`TMP_ID` IDENTITY NOT NULL PRIMARY KEY)";
      statement.executeUpdate(sqlCommand);
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error creating the table '" + tableName +
              "' in the database. Please, see the logs for more information. " + e.getMessage(), true);
    }
  }

  /**
   * Attempts to add new columns based on the keys of each object
   *
   * @param tableName:    The name of the table we want to add columns to
   * @param columns:      Collection where the keys from the JSON objects will be added
   * @param mappedValues: Collection of JSON objects we want to import into the database
   */
  private void addColumnsFromJsonObject(final String tableName, final Collection<JsonObject> mappedValues,
                                        final Set<String> columns) {
    // Dynamically build the table from the object
    try (final Statement statement = this.connection.createStatement()) {
      // Every key of every object gets an ADD COLUMN IF NOT EXISTS. The table ends up with the
      // union of all keys, and repeated keys are no-ops in SQL and deduplicated in the set. For
      // example, {id, mail} and {id, phone} give the columns id, mail and phone.
      for (final JsonObject mappedValue : mappedValues) {
        for (final String key : mappedValue.keySet()) {
          final String columnName = quoteIdentifier(key);
          final String sqlCommand = "ALTER TABLE " + quoteIdentifier(tableName) + " ADD COLUMN IF NOT EXISTS " + columnName + " VARCHAR";
          statement.executeUpdate(sqlCommand);
          columns.add(columnName);
        }
      }
    } catch (final SQLException e) {
      // A failure stops adding further columns. The set keeps the columns added so far, and the
      // caller still inserts using them.
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error modifying '" + tableName + "'. Please, see the logs for more information. " + e.getMessage(), true);
    }
  }

  /**
   * @param tableName:    The name of the table we want to insert data into
   * @param mappedValues: JSON data we want to insert into the table
   * @param columnNames:  The names of the columns in the table
   */
  private void insertDataFromMappedValues(final String tableName, final Collection<JsonObject> mappedValues,
                                          final Set<String> columnNames) {
    // Inserts objects one at a time. A failure on one object is recorded, and the loop goes on
    // with the next.
    LOG.info("Insert into table '%s'...", tableName);
    for (final JsonObject mappedValue : mappedValues) {
      insertDataFromJsonObject(tableName, mappedValue, columnNames);
    }
  }

  /**
   * @param tableName:   The name of the table we want to insert data into
   * @param jsonObject:  Single object containing the data we want to insert into the table
   * @param columnNames: The names of the columns in the table
   */
  private void insertDataFromJsonObject(final String tableName, final JsonObject jsonObject,
                                        final Set<String> columnNames) {
    // The INSERT is rebuilt and prepared for each object and names every column in the set. Each
    // value comes from DataValidator.getJsonValueAsString, using the key with its quotes removed;
    // for example, the column `mail` reads key "mail".
    final String insertStatement = buildInsertStatement(tableName, columnNames);
    try (final PreparedStatement statement = this.connection.prepareStatement(insertStatement)) {
      int i = 1;
      for (final String column : columnNames) {
        statement.setString(i,
            this.dataValidator.getJsonValueAsString(jsonObject, unquoteIdentifier(column)));
        i++;
      }
      statement.executeUpdate();
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error inserting the data into table '" + tableName +
              "'. Please, see the logs for more information. " + e.getMessage(), true);
    }
  }

  /**
   * Builds a SQL statement as follows: "INSERT INTO" + tableName + "(" + columnNames + ") VALUES
   * (" + values + ")"
   *
   * @param tableName:   The name of the table we want to insert the data into
   * @param columnNames: The names of the columns where we will be inserting data
   * @return The SQL insert statement as a string ready to be prepared for execution
   */
  private String buildInsertStatement(final String tableName, final Collection<String> columnNames) {
    // The table name is quoted here, but the column names must already be quoted by the caller.
    // For example, table users with [`a`,`b`] gives INSERT INTO `users` (`a`,`b`) VALUES (?,?),
    // one placeholder per column in iteration order.
    return "INSERT INTO " + quoteIdentifier(tableName) + " (" + String.join(",", columnNames) + ") VALUES (" +
        columnNames.stream().map(c -> "?").collect(Collectors.joining(",")) + ")";
  }

  private static String quoteIdentifier(final String identifier) {
    // Wraps the name in backticks and doubles any backtick inside it, so a name with spaces or
    // backticks stays one identifier. For example, my`col becomes `my``col`.
    return "`" + identifier.replace("`", "``") + "`";
  }

  private static String unquoteIdentifier(final String quotedIdentifier) {
    // The inverse of quoteIdentifier. It drops the first and last characters and halves doubled
    // backticks, so `my``col` gives my`col. The input must be at least the two wrapping characters
    // long.
    return quotedIdentifier.substring(1, quotedIdentifier.length() - 1).replace("``", "`");
  }

  /**
   * Runs SQL 'select' queries on the database to read input data from the specified columns and
   * tables in order to convert it into 'User or Group' objects
   */
  public void processInputTableData() {
    // Converts the tables into user-or-group data. Each configured select query is run through
    // SqlDatasourceReader, with an optional print, a dry-run stop or prompt, and CSV dumps when a
    // dump directory is set. The finally block closes the shared connection whatever happens.
    try {
      final Configuration configuration = this.userImportState.getConfiguration();

      // Missing select queries only record an error with the true flag. Nothing in this method
      // returns at that point.
      if (CollectionUtil.isListNullOrEmpty(configuration.getDatabaseMapping().getSelectQueries())) {
        this.userImportState.getUserImportReport()
            .getUserImportError()
            .addError("No select queries set in the configuration. Please, amend the configuration and try again.", true);
      }

      LOG.info("User Import Tool will process the following data:");

      final SqlDatasourceReader sqlDatasourceReader = new SqlDatasourceReader(this.userImportState);
      // The reader is given this manager's connection, so its queries see the tables created by
      // createDatabase and by the SQL commands.
      sqlDatasourceReader.initialiseConnectionFromConfiguration(this.connection);
      for (final DatabaseMapping.SelectQuery selectQuery : configuration.getDatabaseMapping().getSelectQueries()) {
        if (StringsUtil.isNullOrEmpty(selectQuery.getSelectQuery())) {
          this.userImportState.getUserImportReport()
              .getUserImportError()
              .addError("The select query is empty. Please, amend the configuration and try again.",
                  true);
        }
        // importInto tells the reader how to import the rows. Each query adds to the map that the
        // reader keeps across all queries.
        sqlDatasourceReader.executeCommand(selectQuery.getSelectQuery(), selectQuery.getImportInto());

        if (configuration.getDatabaseMapping().getPrintTableData()) {
          printTableData(selectQuery.getSelectQuery());
        }
      }

      // In dry-run mode the data has already been read and printed. Without the no-prompt flag,
      // promptMessage decides whether to continue. With it, code 0 goes to
      // InternalConfiguration.logCodeAndExit before the map is stored or any file is written.
      if (configuration.getDatabaseMapping().isDryRunMode()) {
        if (!this.userImportState.getConfiguration().isNoDryRunApplyPrompt()) {
          promptMessage();
        } else {
          InternalConfiguration.logCodeAndExit(LOG, 0);
        }
      }

      // Stored only after the dry-run check, so getUserOrGroupsMap stays empty when the run stops
      // there.
      this.userOrGroupsMap = sqlDatasourceReader.getUserOrGroupsMap();

      // If we have the name of the output directory, write the processed data in CSV format
      if (!StringsUtil.isNullOrEmpty(configuration.getDatabaseMapping().getDumpFileDir())) {
        this.writeUserData(configuration, sqlDatasourceReader.getUserOrGroupsMap());
        this.writeGroupData(configuration, sqlDatasourceReader.getUserOrGroupsMap());
        this.writeRolesData(configuration, sqlDatasourceReader.getUserOrGroupsMap());
        this.writeRelationshipsData(configuration, sqlDatasourceReader.getUserOrGroupsMap());
        this.writeUserWifiData(configuration, sqlDatasourceReader.getUserOrGroupsMap());
      }
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error reading the data from the database. Please, see the logs for more information. " + e.getMessage(), true);
    } finally {
      // Runs on success, on SQLException and on any other exception. After this, the manager's
      // connection cannot run SQL, so runInteractiveShell and createDatabase have to be called
      // before this method.
      try {
        connection.close();
      } catch (final SQLException throwables) {
        throwables.printStackTrace();
      }
    }
  }

  private void writeUserData(final Configuration configuration,
                             final Map<String, UserOrGroupData> userOrGroupsMap) {
    // Writes only USER entries. Each nullable Boolean is written as null when unset and as "true"
    // or "false" otherwise, so a blank cell is distinct from false. The touchassignid column is
    // filled from getRfidId.
    final String[] headers = new String[]{
        "username", "displayname", "password", "enabled", "email", "emailnotifications",
        "mobile", "mobilenotifications", "touchassignid", "authenticationid", "userproperty"};
    final List<String[]> data = userOrGroupsMap.values().stream()
        .filter(userOrGroupData -> userOrGroupData.getType() == UserOrGroup.PssUserType.USER)
        .map(userOrGroupData -> new String[]{
            userOrGroupData.getUserName(), userOrGroupData.getDisplayName(),
            userOrGroupData.getPassword(),
            userOrGroupData.getEnabled() == null ? null
                : Boolean.toString(userOrGroupData.getEnabled()),
            userOrGroupData.getEmail(),
            userOrGroupData.getEmailNotification() == null ? null
                : Boolean.toString(userOrGroupData.getEmailNotification()),
            userOrGroupData.getMobile(),
            userOrGroupData.getMobileNotification() == null ? null
                : Boolean.toString(userOrGroupData.getMobileNotification()),
            userOrGroupData.getRfidId(), userOrGroupData.getAuthenticationId(),
            userOrGroupData.getUserProperty()})
        .collect(Collectors.toList());
    CSVWriter.writeOutputFile(headers, data,
        configuration.getDatabaseMapping().getDumpFileDir() + "users.csv");
  }

  private void writeGroupData(final Configuration configuration,
                              final Map<String, UserOrGroupData> userOrGroupsMap) {
    // Writes only GROUP entries. The group name column is taken from getUserName, the field that
    // holds the name for both types.
    final String[] headers = new String[]{"groupname", "displayname"};
    final List<String[]> data = userOrGroupsMap.values().stream()
        .filter(userOrGroupData -> userOrGroupData.getType() == UserOrGroup.PssUserType.GROUP)
        .map(userOrGroupData -> new String[]{
            userOrGroupData.getUserName(), userOrGroupData.getDisplayName()})
        .collect(Collectors.toList());
    CSVWriter.writeOutputFile(headers, data,
        configuration.getDatabaseMapping().getDumpFileDir() + "groups.csv");
  }

  private void writeRolesData(final Configuration configuration,
                              final Map<String, UserOrGroupData> userOrGroupsMap) {
    // One row per entry, users and groups alike, with all role names joined by commas into a
    // single cell. An entry with no roles gets an empty string.
    final String[] headers = new String[]{"userorgroup", "rolename"};
    final List<String[]> data = userOrGroupsMap.values().stream()
        .map(userOrGroupData -> new String[]{
            userOrGroupData.getUserName(), userOrGroupData.getRolenames().stream()
            .map(Role::getName)
            .collect(Collectors.joining(","))})
        .collect(Collectors.toList());

    CSVWriter.writeOutputFile(headers, data,
        configuration.getDatabaseMapping().getDumpFileDir() + "roles.csv");
  }

  private void writeRelationshipsData(final Configuration configuration,
                                      final Map<String, UserOrGroupData> userOrGroupsMap) {
    // Writes one row per link, across five relation kinds: memberof, autoshare, videoshare,
    // incidentshare and supervises. For example, user "a" in groups g1 and g2 gives (a, memberof,
    // g1) and (a, memberof, g2). An entry with no links adds no rows.
    final String[] headers = new String[]{"userorgroup1", "relationship", "userorgroup2"};
    final List<String[]> data = new LinkedList<>();
    for (final UserOrGroupData userOrGroupData : userOrGroupsMap.values()) {
      for (final UserOrGroupName userOrGroupName : userOrGroupData.getGroups()) {
        data.add(new String[]{userOrGroupData.getUserName(), "memberof", userOrGroupName.getName()});
      }
      for (final UserOrGroupName userOrGroupName : userOrGroupData.getAutoShareWithUsers()) {
        data.add(
            new String[]{userOrGroupData.getUserName(), "autoshare", userOrGroupName.getName()});
      }
      for (final UserOrGroupName userOrGroupName : userOrGroupData.getCreateVideoSharesFor()) {
        data.add(
            new String[]{userOrGroupData.getUserName(), "videoshare", userOrGroupName.getName()});
      }
      for (final UserOrGroupName userOrGroupName : userOrGroupData.getCreateIncidentSharesFor()) {
        data.add(new String[]{userOrGroupData.getUserName(), "incidentshare",
            userOrGroupName.getName()});
      }
      for (final UserOrGroupName userOrGroupName : userOrGroupData.getSupervisedUsers()) {
        data.add(
            new String[]{userOrGroupData.getUserName(), "supervises", userOrGroupName.getName()});
      }
    }

    CSVWriter.writeOutputFile(headers, data,
        configuration.getDatabaseMapping().getDumpFileDir() + "relationships.csv");
  }

  private void writeUserWifiData(final Configuration configuration,
                                 final Map<String, UserOrGroupData> userOrGroupsMap) {
    // One row per Wi-Fi network of each USER entry, so a user with none adds no rows. The 24hzonly
    // column is filled from isIgnore5xxxMhz and 5hzonly from isIgnore24xxMhz. usestaticip is true
    // only when a static IP config exists, and its five fields are null otherwise. The three
    // signal fields are null when there is no threshold, and unbrandedvideobadgeview comes from
    // isMobileAppNetwork.
    final String[] headers = new String[]{"username", "ssid", "securitytype", "identity",
        "passwordorkey", "24hzonly", "5hzonly", "usestaticip", "ip", "networkmask", "gateway",
        "dnsserver1", "dnsserver2", "signalthreshold", "signalpercent", "signalthresholdtime",
        "hiddennetwork", "unbrandedvideobadgeview"};
    final List<String[]> data = userOrGroupsMap.values().stream()
        .filter(userOrGroupData -> userOrGroupData.getType() == UserOrGroup.PssUserType.USER)
        .flatMap(userOrGroupData -> userOrGroupData.getWifiNetworks().stream()
            .map(userWifi -> new String[]{userOrGroupData.getUserName(), userWifi.getSsid(),
                String.valueOf(userWifi.getSecurity()), userWifi.getIdentity(),
                userWifi.getKeyText(), Boolean.toString(userWifi.isIgnore5xxxMhz()),
                Boolean.toString(userWifi.isIgnore24xxMhz()),
                Boolean.toString(userWifi.getStaticIpConfig() != null),
                userWifi.getStaticIpConfig() == null ? null : userWifi.getStaticIpConfig().getIp(),
                userWifi.getStaticIpConfig() == null ? null
                    : userWifi.getStaticIpConfig().getMask(),
                userWifi.getStaticIpConfig() == null ? null
                    : userWifi.getStaticIpConfig().getGateway(),
                userWifi.getStaticIpConfig() == null ? null
                    : userWifi.getStaticIpConfig().getDnsServer1(),
                userWifi.getStaticIpConfig() == null ? null
                    : userWifi.getStaticIpConfig().getDnsServer2(),
                userWifi.getSignalThreshold() == null ? null
                    : Boolean.toString(userWifi.getSignalThreshold().isEnabled()),
                userWifi.getSignalThreshold() == null ? null
                    : Integer.toString(userWifi.getSignalThreshold().getSignalPercent()),
                userWifi.getSignalThreshold() == null ? null
                    : Integer.toString(userWifi.getSignalThreshold().getTimeS()),
                Boolean.toString(userWifi.isHidden()),
                Boolean.toString(userWifi.isMobileAppNetwork())}))
        .collect(Collectors.toList());

    CSVWriter.writeOutputFile(headers, data,
        configuration.getDatabaseMapping().getDumpFileDir() + "user_wifis.csv");
  }

  /**
   * Prints out the result of the given SQL query
   */
  private void printTableData(final String sqlCommand) throws SQLException {
    // The query runs on its own scrollable, read-only statement, handed to TableDataPrinter as a
    // ResultSet. Both the statement and the result set are closed after printing. A SQLException
    // goes back to the caller.
    try (final Statement statement = this.connection.createStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        final ResultSet resultSet = statement.executeQuery(sqlCommand)) {
      TableDataPrinter.printTableData(resultSet);
    }
  }

  /**
   * Prompt message to continue
   */
  private void promptMessage() {
    LOG.info("Would you like to continue and apply all the changes? Y/N: ");

    // If standard input has no token at all, the answer defaults to "n" and the run is cancelled.
    String userResponse = "n";
    if (this.scanner.hasNext()) {
      userResponse = this.scanner.next();
      LOG.info("User response: " + userResponse);
      // Tokens are compared case-insensitively, and anything but y or n, such as "yes", asks
      // again. Input that ends during the loop counts as "n". Answering y simply returns, and
      // processInputTableData goes on.
      while (!userResponse.equalsIgnoreCase("y") &&
          !userResponse.equalsIgnoreCase("n")) {
        LOG.info("Incorrect value, please try again. Y/N: ");
        if (this.scanner.hasNext()) {
          userResponse = this.scanner.next();
          LOG.info("User response: " + userResponse);
        } else {
          userResponse = "n";
        }
      }
    }

    // Only "n" reaches this call, which passes code 0 to InternalConfiguration.logCodeAndExit.
    if (userResponse.equalsIgnoreCase("n")) {
      LOG.info("Process cancelled by the user.");
      InternalConfiguration.logCodeAndExit(LOG, 0);
    }
  }

  /**
   * Runs the H2 database interactive shell
   */
  public void runInteractiveShell() {
    try {
      // The H2 Shell tool is given this manager's open connection, so the created tables can be
      // queried by hand. After runTool returns, code 0 goes to
      // InternalConfiguration.logCodeAndExit.
      final Shell tool = new Shell();
      tool.runTool(this.connection);
      InternalConfiguration.logCodeAndExit(LOG, 0);
    } catch (final SQLException e) {
      LOG.trace(e, e.getMessage());
      this.userImportState.getUserImportReport()
          .getUserImportError()
          .addError("There was an error initialising the interactive shell. Please, see the logs for more information. " + e.getMessage(), true);
    }
  }

  /**
   * Attempts to close the connection to the database
   */
  public void closeConnection() {
    // The null check covers a connection that ConnectionManager did not supply. A close failure is
    // only printed to standard error, not added to the report.
    try {
      if (this.connection != null) {
        this.connection.close();
      }
    } catch (final SQLException throwables) {
      throwables.printStackTrace();
    }
  }

  /**
   * Returns the stored map itself, not a copy. It is empty until processInputTableData gets past
   * its dry-run check.
   */
  public Map<String, UserOrGroupData> getUserOrGroupsMap() {
    return this.userOrGroupsMap;
  }
}
