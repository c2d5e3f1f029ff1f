// The TV web page in headless Chromium against stubs/api_server.py, with AndroidApp supplied as the WebView does.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { spawn } from 'node:child_process';
import { createServer } from 'node:net';
import { pathToFileURL } from 'node:url';
import { chromium } from 'playwright-core';

const page = pathToFileURL('src/main/assets/tv/index.html').href;
const freePort = () => new Promise((resolve) => {
  const s = createServer().listen(0, '127.0.0.1', () => { const { port } = s.address(); s.close(() => resolve(port)); });
});

async function open(browser, api) {
  const tab = await browser.newPage();
  await tab.addInitScript(() => {
    window.calls = [];
    window.AndroidApp = {
      playInNativePlayer: (url, title) => window.calls.push(['play', url, title]),
      openApiConfig: () => window.calls.push(['config']),
    };
  });
  await tab.goto(`${page}?api=${encodeURIComponent(api)}`);
  return tab;
}

test('lists the server channels, plays the chosen one and offers the server dialog when loading fails', async () => {
  const port = await freePort();
  const server = spawn('python3', ['stubs/api_server.py', String(port)], { stdio: ['ignore', 'pipe', 'ignore'] });
  await new Promise((resolve) => server.stdout.once('data', resolve));
  const browser = await chromium.launch({
    executablePath: '/usr/bin/chromium',
    args: ['--no-sandbox', '--disable-gpu', '--disable-background-networking', '--disable-component-update'],
  });
  try {
    const tab = await open(browser, `http://127.0.0.1:${port}`);
    await tab.waitForSelector('.channel');
    const cards = await tab.$$eval('.channel', (all) => all.map((b) => b.innerText.replace(/\s+/g, ' ')));
    assert.equal(cards.length, 5);
    assert.equal(cards[2], 'CH 05 ฟุตบอลสด กีฬา');
    await tab.keyboard.press('ArrowRight');
    await tab.keyboard.press('Enter');
    assert.deepEqual(await tab.evaluate(() => window.calls),
      [['play', `http://127.0.0.1:${port}/media/streams/evening.mp4`, 'ข่าวค่ำ']]);

    server.kill();
    const down = await open(browser, `http://127.0.0.1:${port}`);
    await down.waitForFunction(() => document.activeElement.id === 'settings');
    assert.match(await down.textContent('#message'), /โหลดรายการช่องไม่สำเร็จ/);
    await down.keyboard.press('Enter');
    assert.deepEqual(await down.evaluate(() => window.calls), [['config']]);
  } finally {
    server.kill();
    await browser.close();
  }
});
