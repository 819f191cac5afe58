<?php
// Answers every request with a short page naming the app, read from the app's .env.
$env = @parse_ini_file(__DIR__ . '/../.env', false, INI_SCANNER_RAW) ?: [];
$name = htmlspecialchars($env['APP_NAME'] ?? 'app');
?><!DOCTYPE html>
<html><head><title><?= $name ?></title></head>
<body><h1><?= $name ?></h1><p><?= $name ?> is running on this device.</p></body></html>
